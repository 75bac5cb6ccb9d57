/*
 * Shows the user's recorded content as a pager of category pages under a tab strip, with a series
 * dropdown on the series tab and a recording quota bar. On start, two independent background loads
 * run. One loads series recording infos, which fill the dropdown and fix the series tab's width.
 * The other loads recordings and licenses, which decide which system category pages exist. Two
 * completion flags share one loading spinner, and page changes and refreshes refetch the quota. In
 * RTL the series page is the last pager index, so index arithmetic is mirrored throughout.
 */
package tv.fenlebex.mycontent;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.DensityUtils;
import app.SystemCategory;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingQuota2;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.mycontent.adapter.CategoryPickerAdapter;
import tv.fenlebex.mycontent.adapter.VodCategoriesPagerAdapter;
import tv.fenlebex.mycontent.listener.FinishListener;
import tv.fenlebex.mycontent.listener.RefreshListener;
import tv.fenlebex.mycontent.views.QuotaProgressBar;
import tv.fenlebex.utils.AbstractViewPagerFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.fasternet.stb.R;

public class MyContentFragment extends AbstractViewPagerFragment implements KeyEventHandler, RefreshListener {

    /**
     * Set when the recordings/licenses load finishes, whether it succeeds or fails; onStart resets
     * it.
     */
    private boolean dataLoaded = false;
    /**
     * Set when the series-category load finishes, whether it succeeds or fails; the spinner falls
     * back to hiding only once both flags are true.
     */
    private boolean categoriesLoaded = false;
    /**
     * True while the quota on screen was fetched for a non-series page; onPageSelected uses it to
     * skip refetches between non-series pages.
     */
    private boolean showingAltQuota = false;

    private CustomTabPageIndicator tabIndicator;
    private ProgressBar loadingSpinner;
    private ListView categoriesListView;
    private RelativeLayout quotaLayout;
    private TextView quotaText;
    private QuotaProgressBar quotaProgressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_content, container, false);

        tabIndicator = view.findViewById(R.id.my_content_tabIndicator);
        loadingSpinner = view.findViewById(R.id.my_content_loading_spinner);
        // viewPager is the field inherited from AbstractViewPagerFragment, so the other methods
        // reach the pager through it.
        viewPager = view.findViewById(R.id.my_content_pager);
        quotaLayout = view.findViewById(R.id.my_content_quota_layout);
        quotaText = view.findViewById(R.id.my_content_quota_text);
        quotaProgressBar = view.findViewById(R.id.my_content_quota_progressbar);

        ViewUtils.applyLayoutDirection(quotaLayout);

        // In RTL the quota bar is turned 180 degrees so its fill grows from the right, matching
        // the mirrored layout.
        if (DeviceUtils.isRtl()) {
            quotaProgressBar.setRotation(180);
        }

        ViewUtils.alignRelativeTo(view.findViewById(R.id.my_content_tab_container), R.id.my_content_quota_layout);

        categoriesListView = view.findViewById(R.id.my_content_categories_listview);

        ThemeHelper.applyTheme(categoriesListView, ThemeConfig.create().setBackgroundColorKey("color-deselected"));

        // Tab 0 gets its own click handler, so clicking the series tab toggles the dropdown list.
        tabIndicator.setSpecialTabClickListener(0, this::onIndicatorClick);

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator reports tab indices, mirrored from the pages in RTL, so tab 0 is
                // the series tab in both directions; it always refetches the series quota. Other
                // pages refetch the recording quota only while the series quota is on screen, so
                // moving between non-series pages makes no extra request.
                if (position == 0) {
                    updateQuota(true);
                } else {
                    if (!showingAltQuota) {
                        updateQuota(false);
                    }
                }

                hideCategoryList();
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        categoriesListView.setOnItemClickListener(this::onCategoryItemClick);

        ThemeHelper.applyThemeToChild(view, R.id.my_content_menu_spacer, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        ThemeHelper.applyTheme(quotaLayout, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        ThemeHelper.applyTheme(quotaText, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_s).setTextColorKey("color-text"));

        return view;
    }

    private void onIndicatorClick(View view) {
        if (categoriesListView.getVisibility() == View.VISIBLE) {
            hideCategoryList();
        } else {
            showCategoryList();
        }
    }

    /**
     * Applies a dropdown choice to the series page and returns focus to the series tab. The two
     * synthetic ids added first by populateCategoryList map to fixed system categories. Any other
     * item is a series, passed on with the id, key and localization key it was built with.
     */
    private void onCategoryItemClick(AdapterView<?> parent, View view, int position, long id) {
        VodCategoriesPagerAdapter pagerAdapter = (VodCategoriesPagerAdapter) viewPager.getAdapter();
        CategoryPickerAdapter.CategoryItem item = (CategoryPickerAdapter.CategoryItem) parent.getAdapter().getItem(position);

        switch (item.id) {
            case "system-series-all": {
                pagerAdapter.setSelectedCategory(SystemCategory.SYSTEM_CATEGORY_SERIES_ALL);
                break;
            }
            case "system-series-latest": {
                pagerAdapter.setSelectedCategory(SystemCategory.SYSTEM_CATEGORY_SERIES_LATEST);
                break;
            }
            default: {
                pagerAdapter.setSelection(SystemCategory.SYSTEM_CATEGORY_SERIE, item.id, item.key, item.localizationKey);
                break;
            }
        }
        // The series tab's label depends on the selection, so the pager and the tab strip are both
        // refreshed before the series page is reselected.
        pagerAdapter.notifyDataSetChanged();
        tabIndicator.rebuildTabs();

        // The series page is the last pager index in RTL and index 0 otherwise.
        if (DeviceUtils.isRtl()) {
            selectCategoryTab(viewPager.getAdapter().getCount() - 1);
            tabIndicator.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            tabIndicator.requestTabFocus(viewPager.getAdapter().getCount() - 1);
        } else {
            selectCategoryTab(0);
            tabIndicator.requestTabFocus(0);
        }
        hideCategoryList();
    }

    @Override
    public void onStart() {
        super.onStart();
        dataLoaded = false;
        categoriesLoaded = false;
        loadingSpinner.setVisibility(View.VISIBLE);
        loadCategories();
        loadContent(null);
    }

    /**
     * Adds the license only when LicenseManager reports it for the user; an exception from the
     * check stops the whole fetch.
     */
    private void addIfLicensed(Set<LicenseType> langs, LicenseType license)
            throws RestApiException, NoUserLoggedInException {
        if (LicenseManager.getInstance().hasLicense(license))
            langs.add(license);
    }

    /**
     * Loads recordings and licenses, then builds the system category pages from the licenses. With
     * a null listener, as from onStart, it selects the page next to the series page. Otherwise the
     * listener runs instead, so the caller picks the page.
     */
    private void loadContent(FinishListener listener) {
        new BackgroundTask<ContentData>(this::fetchRecordingsAndLicenses, new RestCallback<ContentData>() {
            @Override
            public void onSuccess(ContentData data) {
                handleContentData(data);
            }

            public void handleContentData(ContentData data) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // touching views or the child fragment manager. dataLoaded stays false in that
                // case.
                if (!isAdded()) {
                    return;
                }

                // The recordings list is only checked for null here; the pages are chosen from the
                // licenses alone.
                if (data.recordings != null) {
                    List<SystemCategory> categories = new ArrayList<SystemCategory>();
                    // The add order is the page order. For example, licenses {VOD} give [RECENT,
                    // MOVIES], and {EPG} gives [RECORDED, SCHEDULED, REMINDERS].
                    if (data.licenses.contains(LicenseType.TIMESHIFTING) || data.licenses.contains(LicenseType.EPGPVR) || data.licenses.contains(LicenseType.VOD)) {
                        categories.add(SystemCategory.SYSTEM_CATEGORY_RECENT);
                    }
                    if (data.licenses.contains(LicenseType.EPG)) {
                        categories.add(SystemCategory.SYSTEM_CATEGORY_RECORDED);
                        categories.add(SystemCategory.SYSTEM_CATEGORY_SCHEDULED);
                        categories.add(SystemCategory.SYSTEM_CATEGORY_REMINDERS);
                    }
                    if (data.licenses.contains(LicenseType.VOD)) {
                        categories.add(SystemCategory.SYSTEM_CATEGORY_MOVIES);
                    }

                    VodCategoriesPagerAdapter adapter = (VodCategoriesPagerAdapter) viewPager.getAdapter();
                    // After the first load the existing adapter is reused with new categories, as
                    // on the reload from onCancelled. It is set on the pager again either way.
                    if (adapter == null) {
                        adapter = new VodCategoriesPagerAdapter(getChildFragmentManager(), categories, MyContentFragment.this);
                    } else {
                        adapter.setCategories(categories);
                    }
                    adapter.setSelectedCategory(SystemCategory.SYSTEM_CATEGORY_SERIES);
                    viewPager.setAdapter(adapter);

                    tabIndicator.setViewPager(viewPager);
                    tabIndicator.rebuildTabs();

                    dataLoaded = true;
                    // A successful content load hides the spinner at once, even if categories are
                    // still loading.
                    loadingSpinner.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onFinished();
                    } else {
                        // Index 1 in LTR and count - 2 in RTL are both the page next to the series
                        // page.
                        if (DeviceUtils.isRtl()) {
                            selectCategoryTab(viewPager.getAdapter().getCount() - 2);
                        } else {
                            selectCategoryTab(1);
                        }
                    }
                } else {
                    // Null recordings count as finished, but the spinner waits for the category
                    // load too.
                    dataLoaded = true;
                    hideSpinnerIfLoaded();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dataLoaded = true;
                hideSpinnerIfLoaded();
            }
        }).execute();
    }

    /**
     * The work passed to BackgroundTask. The recordings are fetched first and then four licenses
     * are checked one by one, so an exception from any call means no ContentData is produced.
     */
    private ContentData fetchRecordingsAndLicenses() throws Exception {
        List<RecordingItem> recordings = ContentManager.getInstance().getRecordings();
        Set<LicenseType> licenses = new HashSet<>();
        addIfLicensed(licenses, LicenseType.TIMESHIFTING);
        addIfLicensed(licenses, LicenseType.EPGPVR);
        addIfLicensed(licenses, LicenseType.VOD);
        addIfLicensed(licenses, LicenseType.EPG);
        return new ContentData(recordings, licenses);
    }

    /**
     * Carries both results of the content fetch to the callback in one object.
     */
    private class ContentData {
        public List<RecordingItem> recordings;
        public Set<LicenseType> licenses;

        private ContentData(List<RecordingItem> recordings, Set<LicenseType> licenses) {
            this.recordings = recordings;
            this.licenses = licenses;
        }
    }

    /**
     * Fallback used when a load ends without usable results: the spinner goes away only after both
     * loads have reported in.
     */
    private void hideSpinnerIfLoaded() {
        if (categoriesLoaded && dataLoaded) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * The list always starts with the two synthetic entries, "all" at position 0 and "latest" at
     * position 1, whose ids onCategoryItemClick matches. Each series follows, with its series uid
     * as id, its channel id as key and its title as localization key.
     */
    private void populateCategoryList(List<SeriesRecordingItem> categories) {
        List<CategoryPickerAdapter.CategoryItem> items = new ArrayList<>();

        items.add(new CategoryPickerAdapter.CategoryItem(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class), "system-series-all", null, null));
        items.add(new CategoryPickerAdapter.CategoryItem(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class), "system-series-latest", null, null));

        for (SeriesRecordingItem item : categories) {
            items.add(new CategoryPickerAdapter.CategoryItem(item.getTitle(), item.getSeriesUid(), item.getChannelId(), item.getTitle()));
        }

        categoriesListView.setAdapter(new CategoryPickerAdapter(getActivity(), items));
    }

    /**
     * Width for the series tab and the dropdown. It takes the widest of the upper-cased series
     * titles and the "all" and "latest" labels, then scales and clamps it. The 1.05 factor, the
     * drawable width and the padding are added after the clamp, so the result can exceed the max
     * width. Example: scaled text 150 within bounds 100..300, drawable 20 and scaled padding 10
     * give 150 * 1.05 + 20 + 2 * 10 = 197.5.
     */
    private float measureCategoryTabWidth(List<SeriesRecordingItem> categories) {
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_s));
        paint.setTextAlign(Paint.Align.CENTER);
        float textWidth, longest = 0f;

        for (SeriesRecordingItem c : categories) {
            // Titles can still be null here, because untitled entries are removed only after
            // measuring; they count as width 0.
            textWidth = c.getTitle() != null ? paint.measureText(c.getTitle().toUpperCase()) : 0;
            if (textWidth > longest) {
                longest = textWidth;
            }
        }

        if (longest < paint.measureText(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class))) {
            longest = paint.measureText(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_ALL, String.class));
        }

        if (longest < paint.measureText(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class))) {
            longest = paint.measureText(LocalizationManager.getInstance().get(TextKey.BEETV_MY_CONTENT_CATEGORY_LATEST, String.class));
        }

        float additionalTextWidth = DensityUtils.scale(longest);

        if (additionalTextWidth > getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_max_width)) {
            additionalTextWidth = getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_max_width);
        } else if (additionalTextWidth < getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_min_width)) {
            additionalTextWidth = getResources().getDimensionPixelSize(R.dimen.my_content_series_tab_min_width);
        }

        float horizontalPadding = DensityUtils.scale(getResources().getDimension(R.dimen.vod_category_tab_horizontal_padding)) * 2;
        return additionalTextWidth * 1.05f + (getResources().getDimensionPixelSize(R.dimen.vod_category_tab_drawable_add) + horizontalPadding);
    }

    /**
     * Opens the dropdown and focuses it. Rebuilding the tabs makes the series tab's arrow redraw
     * pointing up, and the strip scrolls back to the series tab's end for the reading direction.
     */
    private void showCategoryList() {
        categoriesListView.setVisibility(View.VISIBLE);
        categoriesListView.requestFocus();

        ((VodCategoriesPagerAdapter) viewPager.getAdapter()).setDropdownArrowUp();
        tabIndicator.rebuildTabs();

        if (DeviceUtils.isRtl()) {
            tabIndicator.reselectCurrentTab();
            tabIndicator.smoothScrollTo(tabIndicator.getWidth(), 0);
        } else {
            tabIndicator.smoothScrollTo(0, 0);
        }
    }

    /**
     * Does nothing if the list is already hidden, so page changes can call it freely. Otherwise it
     * hides the list and rebuilds the tabs to turn the arrow back down.
     */
    private void hideCategoryList() {
        if (categoriesListView.getVisibility() == View.VISIBLE) {
            categoriesListView.setVisibility(View.GONE);
            ((VodCategoriesPagerAdapter) viewPager.getAdapter()).setDropdownArrowDown();
            tabIndicator.rebuildTabs();

            if (DeviceUtils.isRtl()) {
                tabIndicator.reselectCurrentTab();
            }
        }
    }

    /**
     * Loads the series recording infos. The measured width fixes both the series tab and the
     * dropdown list, so the two line up.
     */
    private void loadCategories() {
        new BackgroundTask<List<SeriesRecordingItem>>(
                MyContentFragment::fetchCategories,
                new RestCallback<List<SeriesRecordingItem>>() {
                    @Override
                    public void onSuccess(List<SeriesRecordingItem> categories) {
                        handleCategories(categories);
                    }

                    public void handleCategories(List<SeriesRecordingItem> categories) {
                        if (!isAdded()) {
                            return;
                        }

                        float width = measureCategoryTabWidth(categories);
                        tabIndicator.setFixedTabWidth(0, (int) width);

                        //set list width
                        ViewGroup.LayoutParams params = categoriesListView.getLayoutParams();
                        params.width = (int) width;
                        categoriesListView.setLayoutParams(params);

                        // Measuring happens before this removal, and the list is built after it,
                        // so only titled series become dropdown entries.
                        removeUntitledCategories(categories);
                        populateCategoryList(categories);
                        categoriesLoaded = true;

                        // Series were found, so the spinner hides right away without waiting for
                        // the content load.
                        if (categories != null && categories.size() > 0) {
                            loadingSpinner.setVisibility(View.GONE);
                        } else {
                            hideSpinnerIfLoaded();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        categoriesLoaded = true;
                        hideSpinnerIfLoaded();
                    }
                }).execute();
    }

    private static List<SeriesRecordingItem> fetchCategories() throws Exception {
        return ContentManager.getInstance().getRecordingInfos();
    }

    /**
     * Removes entries with a null title in place, through the iterator, so the caller's list
     * shrinks.
     */
    private void removeUntitledCategories(List<SeriesRecordingItem> categories) {
        Iterator<SeriesRecordingItem> iterator = categories.iterator();

        while (iterator.hasNext()) {
            SeriesRecordingItem category = iterator.next();
            if (category.getTitle() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * latestPage is true for the series page. Both branches draw the quota the same way and differ
     * only in the showingAltQuota flag they leave behind. The bar shows the used amount: limit 100
     * and free 30 give max 100 and progress 70. A null quota or a failure hides the whole quota
     * row.
     */
    private void updateQuota(boolean latestPage) {
        new BackgroundTask<RecordingQuota2>(MyContentFragment::fetchQuota, new RestCallback<RecordingQuota2>() {
            @Override
            public void onSuccess(RecordingQuota2 data) {
                handleQuota(data);
            }

            public void handleQuota(RecordingQuota2 quota) {
                if (quota != null) {
                    quotaLayout.setVisibility(View.VISIBLE);

                    if (latestPage) {
                        showingAltQuota = false;
                        quotaProgressBar.setMax((int) quota.getLimit());
                        quotaProgressBar.setProgress((int) (quota.getLimit() - quota.getFree()));
                        quotaText.setText(quota.toString());
                    } else {
                        showingAltQuota = true;
                        quotaProgressBar.setMax((int) quota.getLimit());
                        quotaProgressBar.setProgress((int) (quota.getLimit() - quota.getFree()));
                        quotaText.setText(quota.toString());
                    }
                } else {
                    quotaLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                quotaLayout.setVisibility(View.GONE);
            }
        }).execute();
    }

    private static RecordingQuota2 fetchQuota() throws Exception {
        return ContentManager.getInstance().getRecordingQuota();
    }

    /**
     * Down from outside this screen (the menu) moves the focus into the tabs; other keys are not
     * consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !getView().hasFocus()) {
            return tabIndicator.requestTabFocus(viewPager.getCurrentItem());
        }
        return false;
    }

    /**
     * Key releases are never consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Refresh callback: index 0 in LTR, or the last index in RTL, is the series page, so that case
     * refetches the series quota.
     */
    @Override
    public void onRefresh() {
        if (viewPager.getCurrentItem() == 0 || (DeviceUtils.isRtl() && viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)) {
            updateQuota(true);
        } else {
            updateQuota(false);
        }
    }

    /**
     * Reloads both data sets and returns to the series page once the content is applied. Unlike
     * onStart, it does not reset the load flags or show the spinner.
     */
    @Override
    public void onCancelled() {
        loadCategories();
        loadContent(this::selectDefaultCategory);
    }

    /**
     * Selects the series page (index 0, or the last index in RTL) and moves focus to its tab.
     */
    private void selectDefaultCategory() {
        if (DeviceUtils.isRtl()) {
            selectCategoryTab(viewPager.getAdapter().getCount() - 1);
            tabIndicator.requestTabFocus(viewPager.getAdapter().getCount() - 1);
        } else {
            selectCategoryTab(0);
            tabIndicator.requestTabFocus(0);
        }
    }

    /**
     * Also calls the inherited onPageSelected directly, so page selection is handled even when the
     * pager's current item does not change and the pager reports nothing.
     */
    private void selectCategoryTab(int position) {
        viewPager.setCurrentItem(position);
        onPageSelected(position);
    }
}
