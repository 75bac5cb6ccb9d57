/*
 * Wraps a VerticalViewPager, its first child, so that the whole container acts as the pager's
 * touch surface and pages beside the pager can still draw outside its bounds. Touches anywhere in
 * the container are passed on to the pager, shifted so the gesture starts at the container's
 * center. The container is also the pager's page-change listener, and it redraws itself on every
 * scroll callback while the pager is not idle.
 */
package tv.fenlebex.widgets.VerticalViewPager;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout implements VerticalViewPager.OnPageChangeListener {
    /**
     * Written by onPageScrollStateChanged and read by onPageScrolled.
     */
    boolean scrolling = false;
    private VerticalViewPager viewPager;
    private Point center = new Point();
    private Point downPoint = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Lets children draw outside their own bounds, so the pages beside the pager stay visible.
        setClipChildren(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate() {  // After inflating from xml, let's get our ViewPager.
        super.onFinishInflate();

        try {
            // A child of the wrong type, or no child at all, throws inside the try, and either
            // case becomes the IllegalStateException below.
            viewPager = (VerticalViewPager) getChildAt(0);  // Let's assume first child is the pager.
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public VerticalViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputed on every resize, so a 400x300 container has its center at (200, 150).
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down event records downPoint, so every later event in the gesture gets the same
        // shift: a down at (50, 80) with center (200, 150) moves each event by (150, 70).
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = (int) ev.getX();
            downPoint.y = (int) ev.getY();
        }

        // Shift the event so that it is delivered relative to the pager's center
        ev.offsetLocation(center.x - downPoint.x, center.y - downPoint.y);

        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws the container so that the pages outside the pager's bounds repaint as they move.
        if (scrolling)
            invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state but idle counts as scrolling.
        scrolling = !(state == VerticalViewPager.SCROLL_STATE_IDLE);
    }
}
