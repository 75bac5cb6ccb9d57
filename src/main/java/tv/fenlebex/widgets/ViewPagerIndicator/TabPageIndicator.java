/*
 * Shows one tab per page of a bound ViewPager in a horizontally scrolling row, keeps the selected
 * tab in step with the pager, and scrolls that tab to the center. The pager's adapter must also
 * implement TabPageIndicatorAdapter, which builds each tab view and restyles it for selection and
 * focus. Call setViewPager first and then populate to build the tabs. Page events reach the
 * indicator as the pager's listener and are forwarded to an optional outer listener. In
 * right-to-left layouts, mirrorIndex converts between pager positions and child positions in the
 * tab row.
 */
package tv.fenlebex.widgets.ViewPagerIndicator;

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

public class TabPageIndicator extends HorizontalScrollView implements PageChangeListener {
    /**
     * Sole child of the scroll view; its children are the tabs, in layout order.
     */
    private final LinearLayout tabContainer;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Child position of the selected tab in tabContainer, already mirrored for right-to-left.
     */
    private int selectedIndex;
    /**
     * Holds the pending centering scroll, so a newer request can cancel the older one and attach
     * or detach can re-post or cancel it.
     */
    private Runnable scrollRunnable;
    private TabPageIndicatorAdapter adapter;
    private LayoutInflater inflater;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        inflater = LayoutInflater.from(getContext());
        tabContainer = new LinearLayout(context);
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void scrollToTab(int tabIndex) {
        final View tabView = tabContainer.getChildAt(tabIndex);
        if (scrollRunnable != null) removeCallbacks(scrollRunnable);
        scrollRunnable = new Runnable() {
            public void run() {
                // Centers the tab, with positions read when the runnable runs rather than when it
                // is posted: a tab at left 500 and width 100 in a 300-wide view gives 500 - 100 =
                // 400.
                int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                scrollRunnable = null;
            }
        };
        post(scrollRunnable);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll requested while the view was detached is posted again once it is attached.
        if (scrollRunnable != null) post(scrollRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null) removeCallbacks(scrollRunnable);
    }

    private void addTab(final int index) {
        View tabView = adapter.createTabView(index, tabContainer, inflater);
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabView.setOnFocusChangeListener(tabFocusListener);
        // Weight 0 with wrap-content width lets each tab keep its own width, so the row can grow
        // wider than the view and then scroll.
        tabContainer.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentIndex = viewPager.getCurrentItem();
            int tabIndex = tabContainer.indexOfChild(v);
            // In right-to-left, currentIndex is turned into a child position before it is compared
            // with the clicked child's position. The pager is then set, without animation, to the
            // pager position of the clicked tab.
            if(DeviceUtils.isRtl()){
                currentIndex = mirrorIndex(currentIndex);
                if(tabIndex < 0) return;
            }

            if (currentIndex != tabIndex) {
                viewPager.setCurrentItem(mirrorIndex(tabIndex), false);
            }
        }
    };

    private final OnFocusChangeListener tabFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int tabIndex = tabContainer.indexOfChild(view);
            // Passes the selection state along so the adapter can style a tab that is both focused
            // and selected.
            boolean isSelected = tabIndex == selectedIndex;

            adapter.updateTabState(view, isSelected, hasFocus);
        }
    };

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(final int index, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(index, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int index) {
        // setCurrentItem mirrors the pager index itself, so the raw index goes in, while the outer
        // listener receives the mirrored value.
        setCurrentItem(index);
        if (pageChangeListener != null) {
            int mirror =  mirrorIndex(index);
            pageChangeListener.onPageSelected(mirror);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) return;
        if (viewPager != null) {
            // Unhooks this indicator from the old pager before taking the new one.
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        } else if (!(adapter instanceof TabPageIndicatorAdapter)) {
            throw new IllegalStateException("ViewPager is not instance of TabPageIndicatorAdapter.");
        }
        this.adapter = (TabPageIndicatorAdapter) adapter;
    }

    public void populate() {
        tabContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        final int tabCount = adapter.getCount();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i);
        }
        // Keeps the selection in range when the page count has shrunk: a selectedIndex of 5 with 3
        // tabs becomes 2. With zero tabs it is left as it is, and setCurrentItem returns early.
        if (selectedIndex >= tabCount && tabCount > 0) {
            selectedIndex = tabCount - 1;
        }
        // selectedIndex is a child position, so mirroring it here and again inside setCurrentItem
        // leaves it unchanged in either direction.
        setCurrentItem(mirrorIndex(selectedIndex));
        requestLayout();
    }

    public void setCurrentItem(int index) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // Before populate there are no tabs, so nothing is styled or scrolled.
        if(tabContainer.getChildCount() == 0) return;

        int mirror = mirrorIndex(index);
        int oldSelectedTabIndex = selectedIndex;
        selectedIndex = mirror;

        // The old tab is reset to unselected and unfocused; getChildAt returns null when the old
        // index is out of range.
        View unselectedTabView = tabContainer.getChildAt(oldSelectedTabIndex);
        if (unselectedTabView != null) {
            adapter.updateTabState(unselectedTabView, false, false);
        }
        View tabView = tabContainer.getChildAt(mirror);
        adapter.updateTabState(tabView, true, tabView.hasFocus());
        scrollToTab(mirror);
    }

    public int mirrorIndex(int index){
        if(DeviceUtils.isRtl()){
            // With 5 tabs, 0 maps to 4 and 4 maps to 0, so applying the mapping twice gives back
            // the original index.
            return (tabContainer.getChildCount() - 1) - index;
        } else {
            return index;
        }
    }

    public int getSelectedTabIndex() {
        return selectedIndex;
    }

    /**
     * Takes a child position in the tab row, not mirrored, and returns false when no tab exists
     * there.
     */
    public boolean requestTabFocus(int index) {
        final View tab = tabContainer.getChildAt(index);
        if (tab != null) return tab.requestFocus();
        return false;
    }

    /**
     * Must be implemented by the pager's PagerAdapter; setViewPager rejects any other adapter.
     */
    public interface TabPageIndicatorAdapter {
        public View createTabView(int index, ViewGroup parent, LayoutInflater inflater);

        public void updateTabState(View view, boolean isSelected, boolean hasFocus);
    }
}
