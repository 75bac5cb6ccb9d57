/*
 * Turns quick, mostly horizontal flings into right or left swipe callbacks, while still scrolling
 * vertically. Every touch event goes through a gesture detector before normal dispatch. A fling
 * counts only if it starts and ends above the bottom edge of a container view. The callback and
 * container are set together, and flings are ignored until a callback exists. Thresholds come from
 * the device's ViewConfiguration when the view is built.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import androidx.core.view.GestureDetectorCompat;

import tv.fenlebex.library.messages.Logger;

/**
 * {@link ScrollView} that also reports horizontal swipes made above the bottom of a container view
 */
public class ContentOptionsScrollView extends ScrollView {

    /**
     * Used only for its on-screen bottom edge. It must be non-null whenever a listener is set,
     * because onFling reads it after the listener check.
     */
    private View container;

    /**
     * The minimum horizontal travel, in pixels, for a fling to count as a swipe.
     */
    private int touchSlop;

    /**
     * The largest vertical travel a swipe may have, set to twice the paging touch slop.
     */
    private int verticalSlop;

    private int minFlingVelocity;

    private SwipeCallback flingListener;

    private GestureDetectorCompat gestureDetector;

    private boolean scrollDisabled = false;

    public ContentOptionsScrollView(Context context) {
        super(context);
        initialize(context);
    }

    public ContentOptionsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ContentOptionsScrollView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.verticalSlop = configuration.getScaledPagingTouchSlop() * 2;
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.touchSlop = configuration.getScaledPagingTouchSlop();
        this.gestureDetector = new GestureDetectorCompat(getContext(), new FlingListener());
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Super dispatch is skipped only when onFling reports a swipe. Children and scrolling
            // then do not receive that event.
            boolean value = gestureDetector.onTouchEvent(ev);
            return value || super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The exception is logged, and the event is reported as consumed.
            Logger.error("ContentOptionsScrollView", e);
        }
        return true;
    }

    public void setShouldDisableScroll(boolean shouldDisableScroll) {
        this.scrollDisabled = shouldDisableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is set, the whole touch stream goes to this view's own onTouchEvent
        // instead of its children. Otherwise interception is always refused, which bypasses
        // ScrollView's own drag check.
        return scrollDisabled;
    }

    public void setOnFlingListenerAndContainer(SwipeCallback flingListener, View container) {
        this.flingListener = flingListener;
        this.container = container;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingListener == null) {
                return false;
            }
            float yDiff = Math.abs(e1.getY() - e2.getY());

            if (yDiff > verticalSlop) {
                return false;
            }

            float x1 = e1.getX();
            float x2 = e2.getX();

            // The container's bottom is its top on screen plus its height, compared with the
            // screen-relative raw Y values. For example, a top of 300 and a height of 400 give a
            // bottom of 700, so a fling ending at raw Y 720 is rejected.
            int location[] = new int[2];
            container.getLocationOnScreen(location);
            float containerBottom = location[1] + container.getHeight();
            float y1 = e1.getRawY();
            float y2 = e2.getRawY();

            if (y1 > containerBottom || y2 > containerBottom) {
                return false;
            }

            float absVelocityX = Math.abs(velocityX);
            float xDiff = Math.abs(x1 - x2);


            // Both the speed and the distance thresholds must pass. If x1 is less than x2, the
            // finger moved right.
            if (absVelocityX > minFlingVelocity && xDiff > touchSlop) {
                if (x1 < x2) {
                    Logger.debug("ContentOptionsScrollView", "Swipe left to right");
                    flingListener.onSwipeRight();
                } else {
                    Logger.debug("ContentOptionsScrollView", "Swipe right to left");
                    flingListener.onSwipeLeft();
                }
                // This true makes dispatchTouchEvent drop the event instead of passing it to
                // super.
                return true;
            }

            return false;
        }
    }

    /**
     * The method names follow the direction in which the finger moved.
     */
    public interface SwipeCallback {

        public void onSwipeRight();

        public void onSwipeLeft();
    }
}
