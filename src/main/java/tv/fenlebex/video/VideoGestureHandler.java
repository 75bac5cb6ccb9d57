/*
 * Turns touch events on up to three views into player callbacks, using one Android gesture
 * detector per view, each fed by a touch listener exposed through a getter. The main listener
 * first offers each event to handleTouch while the gate is enabled, then falls back to a detector
 * that reports taps, long presses and vertical or horizontal flings. The single-tap listener
 * reports only taps and long presses, and the seek listener reports only near-horizontal flings as
 * skips. Fling thresholds are static and are rewritten by every new handler, and horizontal
 * directions are mirrored in right-to-left layouts.
 */
package tv.fenlebex.video;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.GestureDetectorCompat;

import tv.fenlebex.utils.DeviceUtils;

/**
 * 视频手势处理器
 * 处理视频播放中的各种触摸手势
 */
public class VideoGestureHandler {

    /**
     * Minimum fling speed in pixels per second, taken from the scaled system value and shared by
     * every instance.
     */
    private static float flingVelocity;
    /**
     * Twice the scaled paging touch slop; a fling must travel farther than this along its dominant
     * axis.
     */
    private static float distanceThreshold;

    /**
     * Receives every recognized gesture; only handleTouch returns a value that changes how events
     * are dispatched.
     */
    public interface GestureCallbacks {
        boolean handleTouch(MotionEvent event);
        void onTapRaw(float x, float y);
        void onSingleTap();
        void onLongPressAt(int x, int y);
        void onLongPress2();
        void swipeUp();
        void swipeDown();
        void seekForward();
        void seekBackward();
        void skipBackward();
        void skipForward();
    }

    /**
     * Decides per event whether the main listener offers events to handleTouch before its
     * detector.
     */
    public interface TouchGate {
        boolean isEnabled();
    }

    private final GestureCallbacks callbacks;
    private final TouchGate gate;
    private final GestureDetectorCompat mainDetector;
    private final GestureDetectorCompat seekDetector;
    private final GestureDetectorCompat singleTapDetector;

    private final View.OnTouchListener mainTouchListener;

    private final View.OnTouchListener singleTapTouchListener;

    private final View.OnTouchListener seekTouchListener;

    public VideoGestureHandler(GestureCallbacks callbacks, TouchGate gate, Context context) {
        this.callbacks = callbacks;
        this.gate = gate;

        // Both thresholds are recomputed on each construction, so the last handler built sets them
        // for all.
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        flingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        distanceThreshold = viewConfiguration.getScaledPagingTouchSlop() * 2f;

        final GestureDetector.SimpleOnGestureListener mainListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Raw screen coordinates are passed here, while the long press below passes
                // coordinates relative to the view.
                callbacks.onTapRaw(e.getRawX(), e.getRawY());
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                callbacks.onLongPressAt((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float xDist = Math.abs(e1.getX() - e2.getX());
                float yDist = Math.abs(e1.getY() - e2.getY());
                // Both distances are absolute, so the angle is between 0 and 90 degrees from
                // horizontal; xDist 30 and yDist 100 give about 73 degrees, which takes the
                // vertical branch. Angles from 30 to 60 inclusive are ignored.
                float degrees = (float) Math.toDegrees(Math.atan2(yDist, xDist));
                if (degrees > 60) {
                    if (Math.abs(velocityY) > flingVelocity && yDist > distanceThreshold) {
                        // Equal start and end Y matches neither branch, so the method returns
                        // false.
                        if (e1.getY() > e2.getY()) {
                            callbacks.swipeUp();
                            return true;
                        } else if (e1.getY() < e2.getY()) {
                            callbacks.swipeDown();
                            return true;
                        }
                    }
                } else if (degrees < 30) {
                    if (Math.abs(velocityX) > flingVelocity && xDist > distanceThreshold) {
                        if (e1.getX() > e2.getX()) {
                            // In a right-to-left layout, a right-to-left drag means forward, so
                            // the mapping is swapped.
                            if (DeviceUtils.isRtl()) {
                                callbacks.seekForward(); // 从右往左
                            } else {
                                callbacks.seekBackward(); // 从右往左
                            }
                            return true;
                        } else if (e1.getX() < e2.getX()) {
                            if (DeviceUtils.isRtl()) {
                                callbacks.seekBackward(); // 从左往右
                            } else {
                                callbacks.seekForward(); // 从左往右
                            }
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true for it, so the view keeps
                // sending this listener the rest of the gesture.
                return true;
            }
        };
        mainDetector = new GestureDetectorCompat(context, mainListener);

        final GestureDetector.SimpleOnGestureListener singleTapListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                callbacks.onSingleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                callbacks.onLongPress2();
                super.onLongPress(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        };
        singleTapDetector = new GestureDetectorCompat(context, singleTapListener);

        final GestureDetector.SimpleOnGestureListener seekListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // If either event is missing, the fling is left unhandled.
                if (e1 != null && e2 != null) {
                    float xDist = Math.abs(e1.getX() - e2.getX());
                    float yDist = Math.abs(e1.getY() - e2.getY());
                    float degrees = (float) Math.toDegrees(Math.atan2(yDist, xDist));
                    // Only a fling under 30 degrees from horizontal counts here; for example,
                    // xDist 100 and yDist 40 give about 22 degrees.
                    if (Math.abs(velocityX) > flingVelocity && xDist > distanceThreshold && degrees < 30) {
                        if (e1.getX() > e2.getX()) {
                            if (DeviceUtils.isRtl()) {
                                callbacks.skipForward(); // 从右往左
                            } else {
                                callbacks.skipBackward(); // 从右往左
                            }
                            return true;
                        } else if (e1.getX() < e2.getX()) {
                            if (DeviceUtils.isRtl()) {
                                callbacks.skipBackward(); // 从左往右
                            } else {
                                callbacks.skipForward(); // 从左往右
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        seekDetector = new GestureDetectorCompat(context, seekListener);

        mainTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With the gate off, handleTouch is never called and every event goes straight to
                // the detector.
                if (gate.isEnabled()) {
                    // 检查回调处理
                    if (callbacks.handleTouch(event)) {
                        return true;
                    } else {
                        // The detector sees only events that handleTouch declined, so a gesture
                        // that is partly consumed reaches it incomplete.
                        return mainDetector.onTouchEvent(event);
                    }
                } else {
                    return mainDetector.onTouchEvent(event);
                }
            }
        };

        singleTapTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result becomes the view's consumed flag; it is true for a down
                // event because onDown returns true.
                return singleTapDetector.onTouchEvent(event);
            }
        };

        seekTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return seekDetector.onTouchEvent(event);
            }
        };
    }

    /**
     * Returns the same listener instance on every call; the listener is built once in the
     * constructor.
     */
    public View.OnTouchListener getMainTouchListener() {
        return mainTouchListener;
    }

    public View.OnTouchListener getSingleTapTouchListener() {
        return singleTapTouchListener;
    }

    public View.OnTouchListener getSeekTouchListener() {
        return seekTouchListener;
    }
}
