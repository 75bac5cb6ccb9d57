package tv.fenlebex.widgets.VerticalViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages follow one another from top to bottom: each page is drawn shifted
 * vertically by its offset, vertical touch moves are fed to the pager as horizontal ones, and the
 * remote's up and down keys turn the pages.
 */
public class VerticalViewPager extends ViewPager {

    /**
     * The pager's page listener; only the callbacks a listener needs have to be written.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        @Override
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        default void onPageSelected(int position) {
        }

        @Override
        default void onPageScrollStateChanged(int state) {
        }
    }

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Undo the horizontal slide and move the page by the same amount vertically.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Adds a listener beside the one set through setOnPageChangeListener.
     */
    public void setOnChangeListener(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }

    /** Swaps the event's x and y, scaled to this view's size. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        float newX = height == 0 ? ev.getY() : (ev.getY() / height) * width;
        float newY = width == 0 ? ev.getX() : (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return arrowScroll(FOCUS_LEFT);
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return arrowScroll(FOCUS_RIGHT);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return false;
                default:
                    break;
            }
        }
        return super.executeKeyEvent(event);
    }
}
