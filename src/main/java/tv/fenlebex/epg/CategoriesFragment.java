/*
 * Shows the EPG channel categories as a row of tabs over a ViewPager whose pages carry no content,
 * with a recording-quota bar beside them. The owner calls setChannels with the category list and a
 * fallback index. The fragment then selects the tab index stored in shared preferences, or the
 * fallback if none is stored. The page-change listener stores each newly selected index, tells the
 * parent fragment through IEPGDataProvider, and re-fetches the quota on a BackgroundTask.
 * getSelectedChannel and isSelectedTabVisible both work from the indicator's current tab index.
 */
package tv.fenlebex.epg;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.feature.epg.data.IEPGDataProvider;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingQuota2;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.mycontent.views.QuotaProgressBar;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

public class CategoriesFragment extends AbstractViewPagerFragment implements KeyEventHandler {
    private TabPageIndicator tabIndicator;
    /**
     * Kept as a field so that selectTab can invoke the same listener directly when the pager
     * itself would not report a change.
     */
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Replaced, not copied, by setChannels. The adapter reads this field on every call, so its
     * count and titles follow the latest list.
     */
    private List<UserChannelCategory> categories = new ArrayList();

    private RelativeLayout quotaLayout;
    private TextView quotaText;
    private QuotaProgressBar quotaBar;
    /**
     * Fallback index from the last setChannels call. reselectTab reuses it and ignores the stored
     * preference.
     */
    private int selectedIndex;

    /**
     * Neither key handler consumes anything: both return false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_epg_categories_menu, container, false);

        tabIndicator = contentView.findViewById(R.id.epg_categories_fragment_tabIndicator);
        // viewPager is not declared in this class, so it is the field inherited from
        // AbstractViewPagerFragment.
        viewPager = contentView.findViewById(R.id.epg_categories_fragment_pager);
        quotaLayout = contentView.findViewById(R.id.epg_quota_layout);
        quotaText = contentView.findViewById(R.id.epg_quota_text);
        quotaBar = contentView.findViewById(R.id.epg_quota_progressbar);
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                saveIndex(position);
                // The parent fragment must implement IEPGDataProvider, or the cast throws
                // ClassCastException. With no parent, only the save and the quota refresh run.
                if (CategoriesFragment.this.getParentFragment() != null) {
                    ((IEPGDataProvider) CategoriesFragment.this.getParentFragment()).onCategorySelected();
                }
                CategoriesFragment.this.refreshQuota();
            }

            private void saveIndex(int position) {
                // Stores the position under DEFAULT_EPG_CATEGORY_INDEX. restoreSavedIndex reads
                // the same key back on the next setChannels call.
                SharedPreferenceStore.create().putInt(position, PreferenceKey.DEFAULT_EPG_CATEGORY_INDEX.toString(), CategoriesFragment.this.getContext());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        // The listener is registered on the tab indicator, not on the pager.
        tabIndicator.setOnPageChangeListener(pageListener);

        CategoriesPagerAdapter pagerAdapter = new CategoriesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        // This first populate runs while categories is still empty. setChannels repopulates once
        // the list arrives.
        tabIndicator.populate();

        ThemeHelper.applyThemeToChild(contentView, R.id.epg_categories_fragment_menu_spacer, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        ThemeHelper.applyTheme(quotaLayout, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        ThemeHelper.applyTheme(quotaText, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_s).setTextColorKey("color-text"));

        return contentView;
    }

    /**
     * Order matters here. The adapter is notified and the tabs are rebuilt from the new list
     * before any tab is selected, so the selected position refers to the new tabs.
     */
    public void setChannels(List<UserChannelCategory> categories, int selectedIndex) {
        this.categories = categories;
        viewPager.getAdapter().notifyDataSetChanged();
        tabIndicator.populate();
        this.selectedIndex = selectedIndex;

        // A stored index takes priority over the selectedIndex argument. Only a negative result
        // counts as "nothing stored", and the stored value is not compared with the list size.
        int savedIndex = restoreSavedIndex();
        if (savedIndex >= 0) {
            selectTab(savedIndex);
        } else if (categories.size() > 0 && categories.size() >= selectedIndex + 1) {
            selectTab(selectedIndex);
        }
    }

    /**
     * Returns the category at the indicator's selected tab. With an empty list, List.get throws
     * IndexOutOfBoundsException.
     */
    public UserChannelCategory getSelectedChannel() {

        return categories.get(tabIndicator.getSelectedTabIndex());
    }

    private static RecordingQuota2 fetchQuota() throws Exception {
        return ContentManager.getInstance().getRecordingQuota();
    }

    /**
     * fetchQuota runs through BackgroundTask, and the RestCallback then shows or hides quotaLayout
     * from the result. A null quota and a failed call both hide the layout.
     */
    public void refreshQuota() {
        new BackgroundTask<>(() -> fetchQuota(), new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                showQuota((RecordingQuota2) result);
            }

            public void showQuota(RecordingQuota2 quota) {
                if (quota != null) {
                    CategoriesFragment.this.quotaLayout.setVisibility(View.VISIBLE);
                    CategoriesFragment.this.quotaBar.setMax((int) quota.getLimit());
                    // The bar shows used space as limit minus free. For example, limit 100 and
                    // free 30 gives progress 70 of max 100. Both values are cast to int.
                    CategoriesFragment.this.quotaBar.setProgress((int) (quota.getLimit() - quota.getFree()));
                    CategoriesFragment.this.quotaText.setText(quota.toString());
                } else {
                    CategoriesFragment.this.quotaLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                CategoriesFragment.this.quotaLayout.setVisibility(View.GONE);
            }
        }).execute();
    }

    /**
     * Moves the pager to pos, then calls this fragment's own onPageSelected, which is separate
     * from pageListener.
     */
    private void selectTab(int pos) {
        viewPager.setCurrentItem(pos);
        onPageSelected(pos);
        // ViewPager does not report a change when the requested item is already current, which is
        // the usual case for 0. So for 0 the listener is invoked explicitly, posted to run later
        // on the UI thread.
        if (pos == 0) {
            tabIndicator.post(() -> dispatchPageSelected(pos));
        }
    }

    private void dispatchPageSelected(int position) {
        pageListener.onPageSelected(position);
    }

    /**
     * Selects the fallback index again, never the stored preference.
     */
    void reselectTab() {
        selectTab(selectedIndex);
    }

    private int restoreSavedIndex() {
        // getInt2 reads the same key that saveIndex writes. setChannels treats a negative result
        // as absent.
        return SharedPreferenceStore.create().getInt2(PreferenceKey.DEFAULT_EPG_CATEGORY_INDEX.toString(), getContext());
    }

    /**
     * Asks the indicator to focus the selected tab and returns what requestTabFocus reports.
     */
    public boolean isSelectedTabVisible() {
        return tabIndicator.requestTabFocus(tabIndicator.getSelectedTabIndex());
    }

    /**
     * Titles and count read the outer categories field live, so replacing the list changes the
     * tabs.
     * createFragment returns null, so pages have no fragment content.
     */
    public class CategoriesPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabPageIndicatorAdapter {
        public CategoriesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int pos) {
            // The pages are empty: the pager only carries the category tabs.
            return new Fragment();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return categories.get(pos).getTitle();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public View createTabView(int pos, ViewGroup container, LayoutInflater inflater) {
            // The root of layout_my_tv_menu_item must be a TextView, because the result is cast to
            // one here and again in updateTabState.
            TextView tabView = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, container, false);
            tabView.setText(getPageTitle(pos));
            ThemeHelper.applyTheme(tabView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_s).setBackgroundColorKey("color-deselected"));

            return tabView;
        }

        /**
         * Focus overrides highlight: a tab that is both highlighted and focused gets the focus
         * colours. Otherwise highlighted tabs use the selected keys and the rest use the
         * deselected ones.
         */
        @Override
        public void updateTabState(View tabView, boolean isHighlighted, boolean isFocused) {
            TextView textView = (TextView) tabView;
            if (isFocused) {
                ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColorKey("color-focus").setBackgroundColorKey("color-focus-background"));
            } else {
                ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColorKey(isHighlighted ? "color-text-selected" : "color-text").setBackgroundColorKey(isHighlighted ? "color-selected" : "color-deselected"));
            }
        }
    }
}
