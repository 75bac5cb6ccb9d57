/*
 * Reports horizontal swipes on a LinearLayout without taking any touch events from its children.
 * Each event goes to a gesture detector first, and its result is ignored before normal dispatch.
 * Its fling check matches a fling only when its vertical travel is small and its horizontal travel
 * and speed pass system thresholds, then calls onSwipeRight or onSwipeLeft on the listener from
 * setOnFlingListener. With no listener, flings are ignored. Thresholds are read from
 * ViewConfiguration when the layout is built.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;

import tv.fenlebex.library.messages.Logger;

/**
 * Content layout that reports horizontal swipes
 */
public class ProgramOptionsMainContentLayout extends LinearLayout {

    private int minFlingVelocity;

    private int touchSlop;

    private SwipeCallback flingListener;

    private GestureDetectorCompat gestureDetector;

    /**
     * The largest vertical travel a swipe may have, set to twice the paging touch slop.
     */
    private int flingSlop;

    public ProgramOptionsMainContentLayout(Context context) {
        super(context);
        initialize(context);
    }

    public ProgramOptionsMainContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ProgramOptionsMainContentLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.flingSlop = configuration.getScaledPagingTouchSlop() * 2;
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.touchSlop = configuration.getScaledPagingTouchSlop();
        this.gestureDetector = new GestureDetectorCompat(getContext(), new FlingListener());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is discarded, so children receive every event, including the one
        // that fired a swipe callback.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnFlingListener(SwipeCallback flingListener) {
        this.flingListener = flingListener;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingListener == null) {
                return false;
            }

            float yDiff = Math.abs(e1.getY() - e2.getY());

            // For example, a paging slop of 16 gives a flingSlop of 32, so a fling that drifts 40
            // pixels vertically is rejected.
            if (yDiff > flingSlop) {
                return false;
            }

            float x1 = e1.getX();
            float x2 = e2.getX();
            float absVelocityX = Math.abs(velocityX);
            float xDiff = Math.abs(x1 - x2);


            // For example, x moving from 100 to 300 travels 200 pixels. If the speed is above the
            // minimum, x1 is less than x2 and onSwipeRight is called.
            if (absVelocityX > minFlingVelocity && xDiff > touchSlop) {
                if (x1 < x2) {
                    Logger.debug("ProgramOptionsMainContentLayout", "Swipe left to right");
                    flingListener.onSwipeRight();
                } else {
                    Logger.debug("ProgramOptionsMainContentLayout", "Swipe right to left");
                    flingListener.onSwipeLeft();
                }
                // dispatchTouchEvent ignores this result, so it does not affect how events are
                // delivered.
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
