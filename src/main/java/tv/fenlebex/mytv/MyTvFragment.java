/*
 * Builds the My TV screen: a tab strip over a view pager where each page shows one channel
 * category, with an optional leading recommended page. The view is inflated with a spinner
 * showing, and loadCategories fetches a recommendation flag and the category list off the main
 * thread. Its success callback stores both in fields, builds a MyTvPagerAdapter, wires it to the
 * pager and tab indicator, and selects the starting page. The adapter reads the shared recommended
 * flag and categories list for every index, so both must be set before it is created. Key handling
 * moves focus between the pager and the tabs.
 */
package tv.fenlebex.mytv;

import android.os.Bundle;
import android.util.Pair;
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
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator.TabPageIndicatorAdapter;
import tv.fasternet.stb.R;

public class MyTvFragment extends AbstractViewPagerFragment implements FirstRowAware, KeyEventHandler {
    private ProgressBar loadingSpinner;
    private TabPageIndicator tabIndicator;
    /**
     * When true, page index 0 is the recommended page and category k sits at index k + 1; when
     * false, category k sits at index k.
     */
    private boolean recommended = false;
    /**
     * Starts empty and is replaced in one step by the load callback, never edited in place.
     */
    private List<UserChannelCategory> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mytv = inflater.inflate(R.layout.fragment_mytv, container, false);
        // The help sequence is registered only on supported builds; the ids are passed through
        // unchanged.
        if (!DeviceUtils.isUnsupportedBuild()) {
            List<Integer> contextHelpIds = new ArrayList<Integer>();
            contextHelpIds.add(200);
            contextHelpIds.add(201);
            ((MainActivity) getActivity()).setHelpSequence(contextHelpIds);
        }

        tabIndicator = mytv.findViewById(R.id.my_tv_tabIndicator);
        loadingSpinner = mytv.findViewById(R.id.my_tv_loading_spinner);
        viewPager = mytv.findViewById(R.id.my_tv_pager);

        // Only page selection is acted on, and it forwards the index to the inherited
        // onPageChanged.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int i) {
                onPageChanged(i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        View verticalLine = mytv.findViewById(R.id.menu_spacer);
        verticalLine.setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        // The spinner stays visible until the load callback hides it, on both success and failure.
        loadingSpinner.setVisibility(View.VISIBLE);
        loadCategories();
        return mytv;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Up from inside the pager moves focus to the selected tab. Down while neither the pager
        // nor the tabs has focus also lands on the selected tab. The key counts as consumed only
        // when requestTabFocus reports success, and every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && viewPager.hasFocus()) {
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !viewPager.hasFocus() && !tabIndicator.hasFocus()) {
            return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
        }
        return false;
    }

    @Override
    public boolean isFirstRow() {
        // The tab strip is treated as the first row whenever it holds focus.
        return tabIndicator.hasFocus();
    }

    private void selectPage(final int index) {
        // Moves the pager and then calls the inherited onPageSelected directly with the same
        // index.
        viewPager.setCurrentItem(index);
        onPageSelected(index);
    }

    private void loadCategories() {
        new BackgroundTask<Pair<Boolean, List<UserChannelCategory>>>(
                new Task<Pair<Boolean, List<UserChannelCategory>>>() {
                    @Override
                    public Pair<Boolean, List<UserChannelCategory>> run() throws Exception {
                        // This local shadows the field. Any exception from the license or user
                        // lookup leaves it false, so the categories still load.
                        boolean recommended = false;
                        try {
                            recommended = LicenseManager.getInstance().hasLicense(LicenseType.RECOMMENDLIVETV) && UserManager.getInstance().getLoggedInUser().isTvRecommend();
                        } catch (Exception ignored) {

                        }
                        List<UserChannelCategory> categories = ChannelManagerImpl.getInstance().getCategories(null, true);
                        return new Pair<Boolean, List<UserChannelCategory>>(recommended, categories);
                    }
                }, new RestCallback<Pair<Boolean, List<UserChannelCategory>>>() {

            @Override
            public void onSuccess(Pair<Boolean, List<UserChannelCategory>> result) {
                // Both fields are assigned before the adapter is built because its getCount,
                // titles and fragments read them.
                recommended = result.first;
                categories = result.second;
                MyTvPagerAdapter adapter = new MyTvPagerAdapter(MyTvFragment.this.getChildFragmentManager());
                viewPager.setAdapter(adapter);
                tabIndicator.setViewPager(viewPager);
                tabIndicator.populate();
                // The starting page skips the recommended page when one exists (index 1, the first
                // category), otherwise it is 0. In right-to-left layouts the index is mirrored:
                // with 5 categories plus recommended, the count is 6 and page 1 becomes 6 - 1 - 1
                // = 4.
                int pageToShow = recommended ? 1 : 0;
                if (DeviceUtils.isRtl()) {
                    selectPage(adapter.getCount() - 1 - pageToShow);
                } else {
                    selectPage(pageToShow);
                }
                loadingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable cause) {
                // On failure the spinner is hidden and the pager is left without an adapter.
                loadingSpinner.setVisibility(View.GONE);
            }
        }).execute();

    }

    /**
     * Maps a logical page index to a MyTvGridFragment and a tab title, offsetting by one when the
     * recommended page is present.
     */
    public class MyTvPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicatorAdapter {


        public MyTvPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int i) {
            // pages are laid out in reverse order for right-to-left layouts
            if (DeviceUtils.isRtl()) {
                // For example, with a count of 4, pager index 0 becomes logical index 3.
                i = getCount() - 1 - i;
            }
            MyTvGridFragment fragment = new MyTvGridFragment();
            Bundle b = new Bundle();
            // Logical index 0 gets the RECOMMENDED flag, and any other index gets the id of
            // categories[i - 1]. POSITION stores the logical, already mirrored index.
            if (recommended) {
                if (i == 0) {
                    b.putBoolean("RECOMMENDED", true);
                } else {
                    b.putLong("CATEGORY_ID", categories.get(i - 1).getId());
                }
            } else {
                b.putLong("CATEGORY_ID", categories.get(i).getId());
            }
            b.putInt("POSITION", i);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (recommended) {
                if (position == 0) {
                    return LocalizationManager.getInstance().get(TextKey.BEETV_MY_TV_RECOMMENDED_TAB, String.class);
                } else {
                    return categories.get(position - 1).getTitle();
                }
            }
            return categories.get(position).getTitle();
        }

        @Override
        public int getCount() {
            // One extra page is counted for the recommended tab.
            return recommended ? categories.size() + 1 : categories.size();
        }

        @Override
        public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
            TextView tv = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
            tv.setText(getPageTitle(position));
            // This is the base look. updateTabState re-themes the tab later as its focus and
            // selection change.
            ThemeHelper.applyTheme(tv, ThemeConfig.create()
                    .setTextColorKey("color-text")
                    .setTextSizeResId(R.dimen.font_size_s)
                    .setBackgroundColorKey("color-deselected"));

            if (position == 3) //hardcoded for tutorial help
            {
                // The help bubble is anchored at the tab's centre once it has been laid out. For
                // example, x = 100 and w = 80 give a horizontal anchor of 140.
                HelpUtils.whenLaidOut(tv, new GlobalLayoutCallback() {
                    @Override
                    public void onGlobalLayout(int x, int y, int w, int h) {
                        HelpUtils.showHelp((MainActivity) MyTvFragment.this.getActivity(), 200, new HelpConfig(x + w / 2, y + h / 2, true, HelpConfig.HorizontalAlignment.CENTER));
                    }
                });
            }
            return tv;
        }


        @Override
        public void updateTabState(View tabView, boolean tabSelected, boolean tabFocused) {
            TextView tv = (TextView) tabView;
            // Focus takes precedence over selection, so a focused tab uses the focus colours
            // whether or not it is selected.
            if (tabFocused) {
                ThemeHelper.applyTheme(tv, ThemeConfig.create()
                        .setTextColorKey("color-focus")
                        .setBackgroundColorKey("color-focus-background"));
            } else {
                ThemeHelper.applyTheme(tv, ThemeConfig.create()
                        .setTextColorKey(tabSelected ? "color-text-selected" : "color-text")
                        .setBackgroundColorKey(tabSelected ? "color-selected" : "color-deselected"));
            }

        }
    }


}
