/*
 * Keeps a map from pager position to the fragment made for it, so a row selection can be pushed
 * into the page at that position. Subclasses supply pages through createFragment(...);
 * getItem(...) records each one and destroyItem(...) drops it, so only pages the pager currently
 * holds can receive setFragmentSelection(...).
 */
package tv.fenlebex.utils;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

import tv.fenlebex.mycontent.listener.SelectionListener;

public abstract class AbstractFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Fragment created for each position, used to forward row selection. An entry is removed when
     * destroyItem(...) is called for its position.
     */
    private Map<Integer, Fragment> fragmentsByPosition = new HashMap<>();

    public AbstractFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = createFragment(position);
        fragmentsByPosition.put(position, fragment);
        return fragment;
    }

    public abstract Fragment createFragment(int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentsByPosition.remove(position);
    }

    /**
     * Does nothing when the position has no live fragment or when that fragment is not a
     * SelectionListener.
     */
    public void setFragmentSelection(int position, int selection) {
        if (fragmentsByPosition.containsKey(position)) {
            Fragment fragment = fragmentsByPosition.get(position);
            if (fragment instanceof SelectionListener) {
                ((SelectionListener) fragment).onSelected(selection);
            }
        }
    }
}
