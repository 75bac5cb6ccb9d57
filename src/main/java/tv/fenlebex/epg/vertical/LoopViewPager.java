/*
 * Pages endlessly by wrapping the given adapter in a LoopPagerAdapter and translating between real
 * indices, which callers use, and virtual ones, which the base ViewPager uses. A private listener
 * is installed at construction and sees every page change first. When the pager rests on one of
 * the two extra pages, the listener jumps without animation to the same real page inside the
 * range. It then forwards events with real positions to the caller's listener.
 */
package tv.fenlebex.epg.vertical;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager subclass enabling infinite scrolling of the viewPager elements
 */
public class LoopViewPager extends ViewPager {

    private LoopPagerAdapter loopAdapter;
    ViewPager.OnPageChangeListener pageListener;

    private boolean boundaryCaching = false;

    /**
     * helper function which may be used when implementing FragmentPagerAdapter
     *
     * @return (position-1)%count
     */
    public static int previousIndex(int position, int count) {
        // For count 3, position 0 gives 2 and position 4 gives 0, matching how
        // LoopPagerAdapter.toRealPosition maps virtual positions.
        if (position - 1 < 0) return position - 1 + count;
        if (count == 0) return 0;
        return (position - 1) % count;
    }

    /**
     * @param c context
     */
    public LoopViewPager(Context c) {
        super(c);
        installListener();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installListener();
    }

    /**
     * Controls whether pages on the boundary may be cached
     */
    public void setBoundaryCaching(boolean caching) {
        // Stored so that an adapter set later also gets the flag in setAdapter.
        this.boundaryCaching = caching;
        if (this.loopAdapter != null) {
            this.loopAdapter.setBoundaryCaching(caching);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.loopAdapter = new LoopPagerAdapter(adapter);
        this.loopAdapter.setBoundaryCaching(this.boundaryCaching);
        super.setAdapter(loopAdapter);
        // Real index 0 becomes virtual 1, so the first real page shows rather than the extra page
        // before it.
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Callers get back the adapter they passed in, not the wrapper.
        return this.loopAdapter != null ? this.loopAdapter.getDelegate() : null;
    }

    @Override
    public int getCurrentItem() {
        return this.loopAdapter != null ? this.loopAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (this.loopAdapter != null) {
            // Real index 2 goes to the base pager as virtual 3; nothing happens before an adapter
            // is set.
            super.setCurrentItem(this.loopAdapter.toVirtualPosition(item), smoothScroll);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Does nothing when already on that real page; otherwise scrolls with animation.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Kept here rather than registered with the base pager, so it only ever hears real
        // positions through internalListener.
        this.pageListener = listener;
    }

    private void installListener() {
        super.setOnPageChangeListener(internalListener);
    }

    private ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        private float lastOffset = -1;
        private float lastPosition = -1;

        @Override
        public void onPageSelected(int position) { // page selected
            position = loopAdapter.toRealPosition(position);
            // Landing on an extra page and then jumping to its twin both give the same real index,
            // so the second selection is not reported again.
            if (this.lastPosition != position) {
                this.lastPosition = position;
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
            if (loopAdapter != null) {
                final int position = loopAdapter.toRealPosition(pagePosition);
                // Two zero offsets in a row mean the pager is at rest. With 3 real pages (5
                // virtual), virtual 4 maps to real 0 and is shown again as virtual 1.
                if (positionOffset == 0f && lastOffset == 0f && (pagePosition == 0 || pagePosition == loopAdapter.getCount() - 1)) {
                    setCurrentItem(position, false);
                }
                pagePosition = position;
            }
            lastOffset = positionOffset;

            if (pageListener != null) {
                // On the last real page the caller gets no partial offset toward the wrap: past
                // halfway it is told page 0, otherwise the last page, both with offset 0.
                if (loopAdapter != null && pagePosition != loopAdapter.getRealCount() - 1) {
                    pageListener.onPageScrolled(pagePosition, positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        pageListener.onPageScrolled(0, 0f, 0);
                    } else {
                        pageListener.onPageScrolled(pagePosition, 0f, 0);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) { // state change e.g. dragging
            if (loopAdapter != null) {
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = loopAdapter.toRealPosition(position);
                // Repeats the boundary jump when scrolling goes idle on an extra page, before
                // forwarding the state.
                if (state == ViewPager.SCROLL_STATE_IDLE && (position == 0 || position == loopAdapter.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }
            }
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }
    };
}
