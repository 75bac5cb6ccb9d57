/*
 * Backs the four-tab "my content" pager. Page 0 is a BrowseFragment and pages 1–3 are
 * VodGridFragments, each bound to one system category in list order. The adapter also acts as the
 * tab indicator's adapter: it inflates a themed TextView per tab, titles it from
 * MyContentLocalization by position, and restyles it when focus or selection changes. The page
 * count, the title switch and the categories list have to stay in step, because page n≥1 reads
 * categories.get(n - 1).
 */
package tv.fenlebex.mycontent.v2.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.List;

import app.SystemCategory;
import tv.fenlebex.mycontent.VodGridFragment;
import tv.fenlebex.mycontent.presentation.MyContentLocalization;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class MyContentTabsAdapter extends AbstractFragmentPagerAdapter implements CustomTabPageIndicator.TabPageIndicatorAdapter {

    /**
     * List order is tab order: element i becomes tab i + 1. Arrays.asList gives a fixed-size list,
     * so it cannot be grown in place.
     */
    private List<SystemCategory> categories = Arrays.asList(
            SystemCategory.SYSTEM_CATEGORY_SCHEDULED_ALL,
            SystemCategory.SYSTEM_CATEGORY_REMINDERS,
            SystemCategory.SYSTEM_CATEGORY_MOVIES_PURCHASED
    );


    public MyContentTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment createFragment(int index) {
        // The index is offset by the home tab. For example, index 2 reads categories.get(1), which
        // is REMINDERS. Any index past 3 makes get throw IndexOutOfBoundsException.
        if (index == 0) {
            return createHomeFragment();
        } else {
            long categoryId = categories.get(index - 1).getId();
            return createCategoryFragment(categoryId);
        }
    }

    @Override
    public int getCount() {
        // One home tab plus three categories. Adding a category also needs this count and
        // getPageTitle's switch updated.
        return 4; // home + categories
    }

    @Override
    public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
        // The cast requires the root view of layout_my_tv_menu_item to be a TextView.
        TextView indicator = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
        // This styling matches the unfocused, unselected state. updateTabState later changes only
        // the colours, so the text size set here stays.
        ThemeHelper.applyTheme(indicator,
                ThemeConfig.create()
                        .setTextColorKey("color-text")
                        .setTextSizeResId(R.dimen.font_size_s)
                        .setBackgroundColorKey("color-deselected")
        );
        indicator.setText(getPageTitle(position));
        return indicator;
    }

    @Override
    public void updateTabState(View view, boolean selected, boolean focused, int position) {
        TextView tv = (TextView) view;
        // Focus takes precedence over selection. The early return keeps the selected colours from
        // overriding the focus colours.
        if (focused) {
            ThemeHelper.applyTheme(tv,
                    ThemeConfig.create()
                            .setTextColorKey("color-focus")
                            .setBackgroundColorKey("color-focus-background"));
            return;
        }
        ThemeHelper.applyTheme(tv,
                ThemeConfig.create()
                        .setTextColorKey(selected ? "color-text-selected" : "color-text")
                        .setBackgroundColorKey(selected ? "color-selected" : "color-deselected")
        );
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A new localization object is built on every title lookup, including once per tab view
        // created.
        final MyContentLocalization localization = new MyContentLocalization();
        switch (position) {
            case 0:
                return localization.string("mycontent_tabs.my_content");
            case 1:
                return localization.string("mycontent_tabs.programmed");
            case 2:
                return localization.string("mycontent_tabs.reminders");
            case 3:
                return localization.string("mycontent_tabs.vod");
            default:
                // Positions outside 0–3 throw here, and also inside createTabView, which calls
                // this method.
                throw new IllegalArgumentException("Unknown position: " + position);
        }
    }

    // Creem el HomeFragment
    private Fragment createHomeFragment() {
        Bundle dataBundle = new Bundle();
        // FRAGMENT_ID carries the tab position, which is 0 for home.
        dataBundle.putInt("FRAGMENT_ID", 0);

        BrowseFragment fragment = new BrowseFragment();
        fragment.setArguments(dataBundle);

        return fragment;
    }

    // Creem el categoryFragment
    private Fragment createCategoryFragment(long categoryId) {
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("ARGS_CATEGORY_ID", categoryId);
        // The tab position is recovered from the id. For example, the id of MOVIES_PURCHASED
        // yields 3. If two categories shared an id, the first one listed would win.
        dataBundle.putInt("FRAGMENT_ID", indexOfCategory(categories, categoryId));

        VodGridFragment fragment = new VodGridFragment();
        fragment.setArguments(dataBundle);

        return fragment;
    }

    // Tab position of the category (tab 0 is home), or -1 if it is not listed
    private int indexOfCategory(List<SystemCategory> categories, long category) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == category)
                return i + 1;
        }
        return -1;
    }
}
