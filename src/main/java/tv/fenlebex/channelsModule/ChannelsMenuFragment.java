/*
 * Presents channel categories as pages under a tab strip, with each page a ChannelListFragment for
 * one category. Categories are fetched and filtered in a background task. When they arrive, the
 * pager adapter is created, the tab indicator is attached and populated, and an initial tab is
 * chosen. In right-to-left layouts the pages are mirrored, so page 0 shows the last category. Key
 * handling moves D-pad focus between the page content and the tab strip, and the adapter reads the
 * categories field for the page count, titles and fragment arguments.
 */
package tv.fenlebex.channelsModule;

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
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

public class ChannelsMenuFragment extends AbstractViewPagerFragment implements FirstRowAware,
        KeyEventHandler {

    /**
     * Stays empty until loading finishes; the adapter is created only after this is replaced with
     * the filtered list.
     */
    private List<UserChannelCategory> categories = new ArrayList<>();
    private TabPageIndicator tabIndicator;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channels_menu, container, false);
        tabIndicator = rootView.findViewById(R.id.channels_fragment_tabIndicator);
        viewPager = rootView.findViewById(R.id.channels_fragment_pager);

        // Keeps up to three pages on each side of the current one instantiated, so nearby
        // categories keep their fragments while swiping.
        viewPager.setOffscreenPageLimit(3);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Pager positions are mapped through the indicator's mirrorIndex before being
                // reported.
                onPageChanged(tabIndicator.mirrorIndex(position));
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        View viewSpacer = rootView.findViewById(R.id.channels_fragment_menu_spacer);
        int spacerColor = ThemeHelper.resolveColor("color-deselected");
        viewSpacer.setBackgroundColor(spacerColor);

        loadCategories();

        return rootView;
    }

    /**
     * ViewPager does not fire onPageSelected for a page that is already current, such as index 0
     * right after the adapter is set; the direct call covers that case.
     */
    private void selectTab(final int index) {
        viewPager.setCurrentItem(index);
        onPageSelected(index);
    }

    /**
     * Loads channel categories.
     */
    private void loadCategories() {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return fetchCategories();
            }

            public List<UserChannelCategory> fetchCategories() throws Exception {
                // Keeps categories of type ALL and leaf categories, so a non-leaf category of any
                // other type gets no page.
                return CollectionUtils.filter(ChannelManagerImpl.getInstance().getCategories(null,  true), new Predicate() {
                    @Override
                    public boolean apply(final Object input) {
                        return isVisibleCategory((UserChannelCategory) input);
                    }

                    public boolean isVisibleCategory(final UserChannelCategory category) {
                        return category.getType() == ChannelType.ALL || category.isLeaf();
                    }
                });
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                onCategoriesLoaded((List<UserChannelCategory>) data);
            }

            public void onCategoriesLoaded(List<UserChannelCategory> categories) {
                // The fragment's view may be gone by the time the task finishes; in that case
                // nothing is updated.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
                ChannelsMenuFragment.this.categories = categories;
                CategoryPagerAdapter adapter = new CategoryPagerAdapter(getChildFragmentManager());
                viewPager.setAdapter(adapter);
                tabIndicator.setViewPager(viewPager);
                tabIndicator.populate();
                // In RTL the last page is chosen, which shows category 0 because of the mirroring;
                // with an empty list, Math.max keeps the index at 0.
                if (DeviceUtils.isRtl()) {
                    selectTab(Math.max(0, categories.size() - 1));
                } else {
                    // Otherwise the first category of type ALL is opened, with the first page as
                    // the fallback. Example: types [leaf, ALL, ALL] select index 1.
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).getType() == ChannelType.ALL) {
                            selectTab(i);
                            return;
                        }
                    }
                    selectTab(0);
                }
            }
        }).execute();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;

        // Only key-downs are consumed, and only when the focus request succeeds; all other keys
        // fall through to the caller.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (viewPager.hasFocus()) {
                // gives focus to tab indicator
                handled = tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // When focus is outside both the pager and the tabs, DOWN brings it to the selected
            // tab.
            if (!viewPager.hasFocus() && !tabIndicator.hasFocus()) {
                // gives focus down to tab indicator
                handled = tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
            }
        }

        return handled;
    }

    @Override
    public boolean isFirstRow() {
        // The tab strip counts as the first row whenever it holds focus.
        return tabIndicator.hasFocus();
    }

    public class CategoryPagerAdapter extends AbstractFragmentPagerAdapter implements
            TabPageIndicator.TabPageIndicatorAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int i) {
            // In RTL both the category index and the edge flags are mirrored. Example with 4
            // categories: page 0 maps to category 3 with mostLeft true, and page 3 maps to
            // category 0 with mostRight true, so page 0 is flagged mostLeft in both directions.
            boolean mostLeft = i == 0;
            boolean mostRight = i == getCount() - 1;
            if (DeviceUtils.isRtl()) {
                i = (getCount() - 1) - i;
                mostLeft = i == getCount() - 1;
                mostRight = i == 0;
            }
            ChannelListFragment categoryFragment = new ChannelListFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("CATEGORY_ID", categories.get(i).getId());
            // POSITION holds the category index, so in RTL the category at index 0, shown on the
            // last page, is the one that takes focus after loading.
            bundle.putInt("POSITION", i);
            bundle.putBoolean("IS_MOST_LEFT", mostLeft);
            bundle.putBoolean("IS_MOST_RIGHT", mostRight);
            categoryFragment.setArguments(bundle);
            return categoryFragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are looked up by the unmirrored position.
            return categories.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public View createTabView(final int tabIndex, final ViewGroup parent, final LayoutInflater inflater) {
            TextView tabView = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item,
                    parent, false);
            tabView.setText(getPageTitle(tabIndex));
            ThemeConfig themeConfig = ThemeConfig.create()
                    .setTextColorKey("color-text")
                    .setTextSizeResId(R.dimen.font_size_s)
                    .setBackgroundColorKey("color-deselected");

            ThemeHelper.applyTheme(tabView, themeConfig);

            return tabView;
        }

        @Override
        public void updateTabState(final View view, final boolean selected, final boolean hasFocus) {
            TextView tabView = (TextView) view;
            ThemeConfig themeConfig;

            // Focus styling overrides the selected state; unfocused tabs use the selected or plain
            // colours.
            if (hasFocus) {
                themeConfig = ThemeConfig.create()
                        .setTextColorKey("color-focus")
                        .setBackgroundColorKey("color-focus-background");
            } else {
                themeConfig = ThemeConfig.create()
                        .setTextColorKey(selected ? "color-text-selected" : "color-text")
                        .setBackgroundColorKey(selected ? "color-selected" : "color-deselected");
            }

            ThemeHelper.applyTheme(tabView, themeConfig);
        }
    }
}
