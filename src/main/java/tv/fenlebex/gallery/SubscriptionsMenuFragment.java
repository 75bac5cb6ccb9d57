/*
 * Builds a two-tab pager from localized titles, where each page is a ContentGridFragment given its
 * index in a POSITION argument. In right-to-left layouts the adapter mirrors those indexes and the
 * menu opens on pager item 1, whose grid is created with POSITION 0. Key handling only moves focus
 * up from the pager, or down from elsewhere, onto the selected tab. updateTabState restyles each
 * tab from its selection and focus.
 */
package tv.fenlebex.gallery;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

/**
 * Tab menu switching between the basic and the extra subscription pages.
 */
public class SubscriptionsMenuFragment extends AbstractViewPagerFragment implements FirstRowAware, KeyEventHandler {

    private TabPageIndicator tabIndicator;
    /**
     * Fixes both the adapter count and the tab titles, basic first and extra second; titles are
     * not mirrored for right-to-left layouts.
     */
    private ArrayList<String> tabTitles;
    private boolean tabFocused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions_menu, container, false);

        tabIndicator = view.findViewById(R.id.subscriptions_fragment_tabIndicator);
        viewPager = view.findViewById(R.id.subscriptions_fragment_pager);
        // With only two pages, a limit of 1 keeps the other page alive while one is shown.
        viewPager.setOffscreenPageLimit(1);
        // Only onPageSelected forwards anything, to onPageChanged; the two scroll callbacks are left
        // empty on purpose.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                SubscriptionsMenuFragment.this.onPageChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        tabTitles = new ArrayList<String>();

        final String basicTitle = LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_BASIC, String.class);
        final String extraTitle = LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_EXTRA, String.class);

        tabTitles.add(basicTitle);
        tabTitles.add(extraTitle);

        view.findViewById(R.id.subscriptions_fragment_menu_spacer).setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));
        SubscriptionsMenuFragment.SubscriptionsPagerAdapter adapter = new SubscriptionsMenuFragment.SubscriptionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabIndicator.setViewPager(viewPager);

        // Builds the tabs from the adapter that was attached just above, before the first page is
        // chosen.
        tabIndicator.populate();
        // In right-to-left layouts pager item 1 holds the grid created with POSITION 0 (2 - 1 - 1
        // = 0), so the menu opens on that grid.
        if (DeviceUtils.isRtl()) {
            selectPage(1);
        } else {
            selectPage(0);
        }

        return view;
    }

    private void selectPage(int page) {
        viewPager.setCurrentItem(page);
        onPageSelected(page);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD_UP from the pager, or DPAD_DOWN with focus in neither the pager nor the tabs, moves
        // focus to the selected tab. The method returns whether that focus request succeeded; all
        // other keys are left unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && viewPager.hasFocus()) {
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !(viewPager.hasFocus() || tabIndicator.hasFocus())) {
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        }
        return false;
    }

    @Override
    public boolean isFirstRow() {
        // The tab row counts as the first row only while it holds focus.
        return tabIndicator.hasFocus();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public class SubscriptionsPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabPageIndicatorAdapter {

        public SubscriptionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // Right-to-left layouts mirror the index: with two tabs, 0 becomes 1 and 1 becomes 0.
            // Left-to-right layouts keep the pager position.
            int pos = position;
            if (DeviceUtils.isRtl()) {
                pos = getCount() - 1 - position;
            }
            ContentGridFragment contentGridFragment = new ContentGridFragment();
            Bundle args = new Bundle();
            args.putInt("POSITION", pos);
            contentGridFragment.setArguments(args);
            return contentGridFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public View createTabView(int position, ViewGroup tabPageIndicator, LayoutInflater inflater) {

            // Each tab is a themed TextView showing the unmirrored title for its pager position.
            TextView itemView = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, tabPageIndicator, false);
            itemView.setText(getPageTitle(position));
            ThemeHelper.applyTheme(itemView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_s).setBackgroundColorKey("color-deselected"));
            return itemView;
        }

        @Override
        public void updateTabState(View tabView, boolean tabSelected, boolean hasFocus) {
            // Focus wins over selection: a focused tab gets the focus colors whether selected or
            // not, and an unfocused tab shows its selected or deselected colors.
            SubscriptionsMenuFragment.this.tabFocused = hasFocus;
            TextView currentTabView = (TextView) tabView;
            if (hasFocus) {
                ThemeHelper.applyTheme(currentTabView, ThemeConfig.create().setTextColorKey("color-focus").setBackgroundColorKey("color-focus-background"));
            } else {
                ThemeHelper.applyTheme(currentTabView, ThemeConfig.create()
                        .setTextColorKey(tabSelected ? "color-text-selected" : "color-text")
                        .setBackgroundColorKey(tabSelected ? "color-selected" : "color-deselected"));
            }
        }

    }

}
