/*
 * Hosts the My Apps screen. It shows a ViewPager with one MyAppsFragment2 page per entry of the
 * static tabs list, a TabPageIndicator bound to that pager, and a loading spinner. onCreateView
 * wires pager, adapter and indicator, then selects the starting tab, and the adapter hides the
 * spinner once it creates a page. Key handling moves focus from the page content or from outside
 * onto the tab row, and isFirstRow reports whether that row holds focus. The host must be a
 * MainActivity, which is sent back to its dashboard whenever this fragment pauses.
 */
package tv.fenlebex.myapps;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

/**
 * Main fragment for My Apps
 * Displays two tabs:
 * All Apps and Favorites with one {@link MyAppsFragment2} each
 */
public class MyAppsFragment extends AbstractViewPagerFragment implements FirstRowAware, KeyEventHandler {

    /**
     * Assigned in onCreateView; onKeyDown and isFirstRow use it, so they need the view to exist
     * first.
     */
    private TabPageIndicator tabIndicator;
    /**
     * Set in onAttach and checked for null in onPause.
     */
    private MainActivity mainActivity;
    private ProgressBar loadingSpinner;

    /**
     * Static definition of all tabs
     */
    private static List<MyAppsTab> tabs = new ArrayList<MyAppsTab>();

    static {
        // The list order fixes adapter positions: ALL at 0 and FAVORITES at 1. The list is static,
        // so every instance shares it, and it is filled once when the class loads.
        tabs.add(new MyAppsTab(
                MyAppsCategoryType.ALL
        ));

        tabs.add(new MyAppsTab(
                MyAppsCategoryType.FAVORITES
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myapps, container, false);

        tabIndicator = view.findViewById(R.id.my_apps_tabIndicator);
        viewPager = view.findViewById(R.id.my_apps_pager);
        loadingSpinner = view.findViewById(R.id.my_apps_loading_spinner);

        // With only two tabs, a limit of 2 keeps both pages alive, so swiping never recreates
        // them.
        viewPager.setOffscreenPageLimit(2);
        // Only page selection is forwarded, to onPageChanged; scroll callbacks are ignored.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MyAppsFragment.this.onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        view.findViewById(R.id.menu_spacer).setBackgroundColor(
                ThemeHelper.resolveColor("color-deselected")
        );

        MyAppsPagerAdapter adapter = new MyAppsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.populate();

        // On RTL enabled select first type to show favorites first
        if (DeviceUtils.isRtl()) {
            // Under RTL the adapter mirrors positions, so index 0 creates the FAVORITES page; in
            // the other branch index 1 is FAVORITES, so both directions open on favorites.
            selectTab(0);
        } else {
            selectTab(1);
        }

        // Show loading spinner until the first pages are loaded
        loadingSpinner.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are never consumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // press arrow up and viewpager is focused
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && viewPager.hasFocus()) {
            // Returns whether focus actually moved to the selected tab, so a failed move leaves
            // the event unconsumed.
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        }

        // IF press arrow down and viewpager and tabIndicator aren't focused
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !viewPager.hasFocus() && !tabIndicator.hasFocus()) {
            // Covers focus that lies outside both the pager and the tab row; all other keys fall
            // through to false.
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        }
        return false;
    }

    @Override
    public boolean isFirstRow() {
        return tabIndicator.hasFocus();
    }

    /**
     * Selects the given tab
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index);
        // Calls the base class's onPageSelected directly as well as moving the pager.
        onPageSelected(index);
    }

    @Override
    public void onPause() {
        // Runs after super.onPause on every pause, not only when the user leaves the screen.
        super.onPause();
        // back to dashboard
        if (mainActivity != null)
            mainActivity.showDashboard();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's description, so attaching to any activity other than
            // MainActivity fails at once.
            throw new ClassCastException(activity.toString() + " is not MainActivity");
        }
    }

    /**
     * Adapter for {@link TabPageIndicator}
     */
    public class MyAppsPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabPageIndicatorAdapter {

        /**
         * Inner class so it can reach loadingSpinner on the enclosing fragment.
         */
        public MyAppsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // On right-to-left languages the tab order is reversed
            if (DeviceUtils.isRtl()) {
                // With two tabs, position 0 maps to 1 (FAVORITES) and position 1 maps to 0 (ALL).
                position = getCount() - 1 - position;
            }
            final Fragment pageFragment = new MyAppsFragment2();
            Bundle bundle = new Bundle();
            // The page learns its category from the enum name, "ALL" or "FAVORITES", under
            // "CATEGORY_TYPE".
            bundle.putString("CATEGORY_TYPE", tabs.get(position).getCategory().toString());
            pageFragment.setArguments(bundle);

            // a page fragment has been created, so the loadingSpinner can be dismissed
            loadingSpinner.setVisibility(View.GONE);
            return pageFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the unmapped position, so position 0 always shows the ALL title.
            return tabs.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
            // Each tab starts with deselected styling, and updateTabState recolors it as selection
            // and focus change.
            TextView tv = (TextView) inflater.inflate(R.layout.layout_my_apps_menu_item, parent, false);
            tv.setText(getPageTitle(position));
            ThemeHelper.applyTheme(
                    tv, ThemeConfig.create()
                            .setTextColorKey("color-text")
                            .setTextSizeResId(R.dimen.font_size_s)
                            .setBackgroundColorKey("color-deselected")
            );
            return tv;
        }

        @Override
        public void updateTabState(View tabView, boolean selected, boolean hasFocus) {
            TextView tv = (TextView) tabView;
            // Focus styling wins over selection: a focused tab gets the focus colors whether or
            // not it is selected.
            if (hasFocus) {
                ThemeHelper.applyTheme(
                        tv, ThemeConfig.create()
                                .setTextColorKey("color-focus")
                                .setBackgroundColorKey("color-focus-background")
                );
            } else {
                ThemeHelper.applyTheme(
                        tv, ThemeConfig.create()
                                .setTextColorKey(selected ? "color-text-selected" : "color-text")
                                .setBackgroundColorKey(selected ? "color-selected" : "color-deselected")
                );
            }
        }
    }
}
