/*
 * Hosts the recording tabs in a pager with a tab strip and moves D-pad focus between the strip and
 * the page. Up from the page jumps to the current tab. Down goes from outside both to the strip,
 * and from the strip into the page only when the page's fragment reports a focusable item. Pages
 * are matched to the current index through their FragmentIdProvider id.
 */
package tv.fenlebex.mycontent.v2.tabs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.FocusAware;
import tv.fenlebex.library.messages.FragmentIdProvider;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.mycontent.presentation.LockableViewPager;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class MyContentFragment extends AbstractViewPagerFragment implements FirstRowAware, KeyEventHandler {
    private CustomTabPageIndicator tabIndicator;
    private MyContentTabsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_content_v2, container, false);
        adapter = new MyContentTabsAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.my_content_pager);
        viewPager.setAdapter(adapter);
        ((LockableViewPager)viewPager).setLocked(true);
        ThemeHelper.applyThemeToChild(view, R.id.my_content_vod_menu_spacer, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        tabIndicator = view.findViewById(R.id.my_content_tabIndicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.rebuildTabs();
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Example: with focus on a row in the page, Up moves focus to the current page's
                // tab and consumes the key.
                if (viewPager.hasFocus()) {
                    handled = true;
                    tabIndicator.requestTabFocus(viewPager.getCurrentItem());
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down with focus in neither place lands on the tab strip, and Down from the strip
                // enters the page. Down inside the page is left unhandled.
                if (!tabIndicator.hasFocus() && !viewPager.hasFocus()) {
                    handled = true;
                    tabIndicator.requestTabFocus(viewPager.getCurrentItem());
                } else if (!viewPager.hasFocus()) {
                    handled = true;
                    // The key counts as handled even when the page has nothing to focus and focus
                    // stays on the strip.
                    if (focusCurrentFragment()) {
                        viewPager.requestFocus();
                    }
                }
                break;

            default:
                break;
        }
        return handled;
    }

    private boolean focusCurrentFragment() {
        int currentPageIndex = getCurrentPageIndex();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // The child's id must equal the pager index; BrowseFragment reads it from its
            // FRAGMENT_ID argument. If no child matches, the method returns false.
            if (fragment instanceof FragmentIdProvider && currentPageIndex == ((FragmentIdProvider) fragment).getFragmentId()
                    && fragment instanceof FocusAware) {
                return ((FocusAware) fragment).hasFocusedItem();
            }
        }
        return false;
    }

    private int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public boolean isFirstRow() {
        return tabIndicator.hasFocus();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
