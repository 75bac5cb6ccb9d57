/*
 * Feeds a view pager and its tab strip with one result grid per search category. The constructor
 * fixes the tab set: All, Live and Movies always, plus YouTube when the search provider's session
 * refresh returns true. Each page is a new SearchResultsGridFragment whose arguments carry the
 * category index. In right-to-left layouts that index is mirrored, so the tabs run in reverse
 * order. Tab views are themed by their focus and selection state.
 */
package tv.fenlebex.search.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.search.impl.SearchProviderImpl;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.search.SearchResultsGridFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

public class SearchResultTabPagerAdapter extends FragmentStatePagerAdapter
        implements TabPageIndicator.TabPageIndicatorAdapter {

    // ordered tabs
    private static SparseArray<TextKey> tabTypes;

    public SearchResultTabPagerAdapter(FragmentManager fm) {
        super(fm);

        tabTypes = new SparseArray<>();
        tabTypes.put(0, TextKey.BEETV_SEARCH_VIEW_TYPE_ALL);
        tabTypes.put(1, TextKey.BEETV_SEARCH_VIEW_TYPE_LIVE);
        tabTypes.put(2, TextKey.BEETV_SEARCH_VIEW_TYPE_MOVIES);

        try {
            boolean hasYoutubeSubscription = SearchProviderImpl.getInstance()
                    .refreshSession();
            // A false result or an exception leaves only three tabs; the exception is logged and
            // the adapter is still built.
            if(hasYoutubeSubscription) {
                tabTypes.put(3, TextKey.BEETV_SEARCH_VIEW_TYPE_YOUTUBE);
            }
        } catch (Exception e) {
            Logger.error("SearchResultTabPagerAdapter", e);
        }
    }

    @Override
    public Fragment getItem(int position) {
        SearchResultsGridFragment fragment = new SearchResultsGridFragment();

        // In right-to-left mode the first page shows the last category: with four tabs, position 0
        // maps to type 3 and position 3 maps to type 0.
        int resultType = DeviceUtils.isRtl() ?
                tabTypes.size() - 1 - position : position;
        Bundle data = new Bundle();
        data.putInt("ARGS_SEARCH_RESULTS_TYPE", resultType);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public View createTabView(int index, ViewGroup container, LayoutInflater inflater) {
        TextView indicatorTextView = (TextView) inflater.inflate(R.layout.layout_search_tab_title,
                container, false);

        ThemeHelper.applyTheme(indicatorTextView,
                ThemeConfig.create()
                        .setTextColorKey("color-text")
                        .setBackgroundColorKey("color-deselected"));


        indicatorTextView.setText(getPageTitle(index));
        return indicatorTextView;
    }

    @Override
    public void updateTabState(View tabView, boolean isSelected, boolean isFocused) {
        TextView indicatorTextView = (TextView) tabView;

        // Focus takes priority over selection, so a focused tab uses the focus colours whether it
        // is selected or not.
        if (isFocused) {
            ThemeHelper.applyTheme(indicatorTextView,
                    ThemeConfig.create()
                            .setTextColorKey("color-focus")
                            .setBackgroundColorKey("color-focus-background"));
        } else {
            ThemeHelper.applyTheme(indicatorTextView,
                    ThemeConfig.create()
                            .setTextColorKey(isSelected ? "color-text-selected" : "color-text")
                            .setBackgroundColorKey(isSelected ? "color-selected" : "color-deselected"));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        TextKey availableTextKey = tabTypes.get(position);
        return LocalizationManager.getInstance().translate(availableTextKey.getKey());
    }

    /**
     * POSITION_NONE makes the pager drop and recreate every page whenever notifyDataSetChanged is
     * called, rather than keeping the old fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
