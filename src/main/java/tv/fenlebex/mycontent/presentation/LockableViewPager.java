/*
 * ViewPager whose key and touch handlers all check a lock flag first. While it is set, each
 * handler returns false instead of delegating to ViewPager, so neither remote keys nor swipes
 * change pages. Clearing the flag restores normal handling from the next event on.
 */
package tv.fenlebex.mycontent.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

    /**
     * Starts unlocked, and each handler reads it per event, so setLocked takes effect immediately.
     */
    private boolean locked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        if (isLocked()) {
            return false;
        }
        return super.executeKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isLocked()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isLocked()) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isLocked()) {
            // Returning false without calling super means the pager never takes the gesture from
            // its children.
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLocked()) {
            // The event is reported as unconsumed, so the pager neither scrolls nor keeps the
            // gesture.
            return false;
        }
        return super.onTouchEvent(event);
    }
}
