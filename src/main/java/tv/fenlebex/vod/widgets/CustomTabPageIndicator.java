package tv.fenlebex.vod.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.widgets.ViewPagerIndicator.PageChangeListener;

/**
 * Custom TabPageIndicator.
 */
public class CustomTabPageIndicator extends HorizontalScrollView implements PageChangeListener {
    /**
     * Variables to store special tab
     */
    private int specialTabIndex = -1;
    private View.OnClickListener specialTabClickListener;

    /**
     * The special tab runs this listener instead of switching pages. An index of -1 means there is
     * no special tab.
     */
    public void setSpecialTabClickListener(int tabIndex, OnClickListener specialTabClickListener) {
        this.specialTabIndex = tabIndex;
        this.specialTabClickListener = specialTabClickListener;
    }

    private int fixedWidthTabIndex = -1;
    private int fixedTabWidth = -1;

    /**
     * The width is in pixels and applies only when greater than 0. -1 leaves every tab at
     * wrap_content.
     */
    public void setFixedTabWidth(int fixedWidthTabIndex, int fixedTabWidth) {
        this.fixedWidthTabIndex = fixedWidthTabIndex;
        this.fixedTabWidth = fixedTabWidth;
    }


    /** TabPageIndicatorAdapter */
    private TabPageIndicatorAdapter tabAdapter;

    /** Layout Inflater to create tabs */
    private LayoutInflater inflater;

    /** Tab container */
    private final LinearLayout tabContainer;

    /** ViewPager containing all tabs */
    private ViewPager viewPager;

    /** Index of the selected tab */
    private int selectedIndex;

    /** Pending tab scroll runnable */
    private Runnable scrollRunnable;

    /** ViewPager OnPageChangeListener */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Class constructor
     *
     * @param context context object
     */
    public CustomTabPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Class constructor
     *
     * @param context context object
     * @param attrs attribute set object
     */
    public CustomTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        inflater = LayoutInflater.from(getContext());

        tabContainer = new LinearLayout(context);
        // The container wraps its content, so it can grow wider than this view and be scrolled
        // horizontally.
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Scrolls to a tab at the specified index
     *
     * @param index index of the tab
     */
    private void scrollToTab(int index) {
        // The tab view is captured now. Its position is read only when the posted runnable runs.
        final View tabView = tabContainer.getChildAt(index);

        // At most one scroll is pending, and a newer request replaces an older one.
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
        scrollRunnable = new Runnable() {
            public void run() {
                // This centres the tab. Example: left 500, tab width 200, scroller width 800 gives
                // 500 - 600/2 = 200.
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                scrollRunnable = null;
            }
        };
        // The scroll is posted so it runs after layout, when the tab's left edge and width are
        // valid.
        post(scrollRunnable);
    }

    /**
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-posts a scroll that was cancelled on detach and never ran.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }

    /**
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The callback is removed but the reference kept, so onAttachedToWindow can post it again.
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Click listener for the tab
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentIndex = viewPager.getCurrentItem();
            int clickedTabIndex = tabContainer.indexOfChild(v);

            // In RTL the current page index is mirrored before comparing it with the clicked tab
            // index.
            if (DeviceUtils.isRtl()) {
                currentIndex = tabContainer.getChildCount() - 1 - currentIndex;
                // indexOfChild returns -1 when the view is not a tab in the container.
                if (clickedTabIndex < 0) {
                    return;
                }
            }

            if (currentIndex != clickedTabIndex) {
                // The tab index is mirrored back to a page index. Example: with 5 tabs, tab 1
                // selects page 3.
                clickedTabIndex=toDisplayIndex(clickedTabIndex);
                viewPager.setCurrentItem(clickedTabIndex, false);
                // Focus follows the clicked tab, since the page switch does not move it.
                v.requestFocus();
            }
        }
    };

    private final OnFocusChangeListener tabFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int index = tabContainer.indexOfChild(v);
            // The tab state combines whether it is selected with its focus state.
            tabAdapter.updateTabState(v, index == selectedIndex, hasFocus, index);
        }
    };

    /**
     * Adds a tab with index as an identifier. Creates a view which is provided by @TabPageIndicatorAdapter and adds it the to tab container.
     * @param index index of the tab to add.
     */
    private void addTab(int index) {
        View tab = tabAdapter.createTabView(index, tabContainer, inflater);
        tab.setFocusable(true);

        if (DeviceUtils.isUnsupportedBuild()) {
            // On these builds a tab can also take focus in touch mode.
            tab.setFocusableInTouchMode(true);
        }

        if (index == specialTabIndex) {
            tab.setOnClickListener(specialTabClickListener);
        } else {
            tab.setOnClickListener(tabClickListener);
        }
        tab.setOnFocusChangeListener(tabFocusListener);

        if (index == fixedWidthTabIndex && fixedTabWidth > 0) {
            // A weight of 0 keeps tabs from stretching to fill the container.
            tabContainer.addView(tab, new LinearLayout.LayoutParams(fixedTabWidth, LayoutParams.MATCH_PARENT, 0.0f));
        } else {
            tabContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The page index is mirrored inside setCurrentItem. The listener below also receives the
        // mirrored index in RTL.
        setCurrentItem(position);

        if (pageChangeListener != null) {
            position = toDisplayIndex(position);
            pageChangeListener.onPageSelected(position);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager view, int initialTabPosition) {
        // Tabs are not built by setViewPager. If the container is still empty, setCurrentItem
        // ignores the initial position.
        setViewPager(view);
        setCurrentItem(initialTabPosition);
    }

    public void setViewPager(ViewPager view) {
        // Rebinding the same pager is a no-op, so this indicator is never registered twice.
        if (viewPager == view) {
            return;
        }
        ViewPager oldViewPager = viewPager;
        if (oldViewPager != null) {
            oldViewPager.removeOnPageChangeListener(this);
        }

        viewPager = view;
        viewPager.addOnPageChangeListener(this);

        // An adapter implementing TabPageIndicatorAdapter must be set on the pager before binding.
        // Call rebuildTabs afterwards to create the tabs.
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (!(adapter instanceof TabPageIndicatorAdapter)) {
            throw new IllegalStateException("ViewPager is not instance of TabPageIndicatorAdapter.");
        }
        tabAdapter = (TabPageIndicatorAdapter) adapter;
    }

    /**
     * Rebuilds tabs
     */
    public void rebuildTabs() {
        // The focused tab index is -1 when no tab has focus.
        int focusedChildIndex = tabContainer.indexOfChild(tabContainer.getFocusedChild());

        tabContainer.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i);
        }
        // When the tab count shrinks, the selection is clamped to the last tab. Example: selected
        // 5 with 3 tabs becomes 2.
        if (selectedIndex >= count && count > 0) {
            selectedIndex = count - 1;
        }
        setCurrentItem(toDisplayIndex(selectedIndex));
        requestLayout();

        if (focusedChildIndex != -1 && count > 0) {
            // The restored focus is clamped to the last tab in the same way.
            if (focusedChildIndex >= count) {
                focusedChildIndex = count - 1;
            }

            View tabView = tabContainer.getChildAt(focusedChildIndex);
            tabView.requestFocus();
        }
    }

    /**
     * Requests focus for the tab of the page at index.<br>
     * If in RTL the index is recalculated, as in setCurrentItem.
     * @param index index of the page.
     * @return <code>true</code> if focus was successfully set, <code>false</code> otherwise
     */
    public boolean requestTabFocus(int index) {
        View tab = tabContainer.getChildAt(toDisplayIndex(index));
        // An index out of range yields no child, so false is returned.
        if (tab != null) {
            return tab.requestFocus();
        }
        return false;
    }

    /**
     * Marks the tab at the given index as selected.<br>
     * If in RTL the index is recalculated.
     * @param index index of the tab.
     */
    public void setCurrentItem(int index) {
        // A pager must be bound first.
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // With no tabs the call is ignored and selectedIndex stays unchanged.
        if (tabContainer.getChildCount() == 0) {
            return;
        }

        // From here on, the index is a tab position. Example: in RTL with 4 tabs, page 0 maps to
        // tab 3.
        index = toDisplayIndex(index);

        int oldSelected = selectedIndex;
        selectedIndex = index;

        View oldTab = tabContainer.getChildAt(oldSelected);
        if (oldTab != null) {
            // The previous tab is cleared to not selected and not focused.
            tabAdapter.updateTabState(oldTab, false, false, oldSelected);
        }

        View newTab = tabContainer.getChildAt(index);
        // The tab at this index must exist. It keeps its current focus state.
        tabAdapter.updateTabState(newTab, true, newTab.hasFocus(), index);

        scrollToTab(index);
    }

    private int toDisplayIndex(int index) {
        if (DeviceUtils.isRtl()) {
            // The mirror is its own inverse, so it also converts tab positions back to page
            // indices.
            return tabContainer.getChildCount() - 1 - index;
        } else {
            return index;
        }
    }

    /**
     * Reselects current tab.
     */
    public void reselectCurrentTab() {
        setCurrentItem(toDisplayIndex(selectedIndex));
    }

    /**
     * TabPageIndicatorAdapter for handling tab view creation and state changes.
     */
    public interface TabPageIndicatorAdapter {
        /**
         * Creates a tab view. After the view is created, it should be customized for the passed index.
         * However, the state of the tab should not be set here.
         * @param index index of the tab.
         * @param parent parent view (TabContainer)
         * @param inflater layout inflater.
         * @return the newly created tab view.
         */
        View createTabView(int index, ViewGroup parent, LayoutInflater inflater);
        /**
         * Called with the tab's container index, which differs from the page index in RTL.
         */
        public void updateTabState(View view, boolean active, boolean focused, int index);
    }
}
