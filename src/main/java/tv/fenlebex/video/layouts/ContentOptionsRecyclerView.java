/*
 * Makes a horizontal options row driven by remote-control keys, taking over left/right movement,
 * Enter, a mapped menu key and up. Left and right move focus one item at a time, with layout
 * direction taken into account, and scroll one step ahead. Enter, the mapped key and up are passed
 * to a KeyEventListener. Focus moves are posted to a main-looper Handler so they run after the
 * current event, and gaining focus hands it to the first visible item. A one-shot size listener
 * fires on the next size change, or at once if the size is already known.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;

public class ContentOptionsRecyclerView extends RecyclerView implements View.OnFocusChangeListener {
    /**
     * The latest size, kept so a size listener registered after layout can still be called.
     */
    private int width = 0;
    private int height = 0;
    private SizeChangedListener sizeChangedListener;
    KeyEventListener keyEventListener;
    private View focusedView;
    /**
     * Carried over between key presses; if no child has focus, movement continues from this stored
     * value.
     */
    private int focusedPosition;
    private Handler handler;

    public ContentOptionsRecyclerView(Context context) {
        super(context);
        init();
    }

    public ContentOptionsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentOptionsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The listener runs once and is then cleared, so later resizes don't call it again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
            sizeChangedListener = null;
        }
    }

    /**
     * When the size is already known, the listener is called right away with -1 as the old sizes,
     * which tells it apart from a real resize.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        sizeChangedListener = listener;

        if (width != 0 && height != 0 && sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(width, height, -1, -1);
            sizeChangedListener = null;
        }
    }

    public void setOnKeyEventPressed(KeyEventListener listener) {
        this.keyEventListener = listener;
    }

    private void init() {
        setOnFocusChangeListener(this);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only these five keys reach onKeyDown, with both their down and up events. Any other key
     * returns false without calling super.dispatchKeyEvent, so focused children don't receive it
     * from here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int translatedKeyCode = RemoteKeyMap.translateKey(keyCode);

        switch (translatedKeyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_ENTER:
            case 2031: // key code produced by RemoteKeyMap
            case KeyEvent.KEYCODE_DPAD_UP:
                return onKeyDown(keyCode, event);
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Adapter adapter;
        boolean lastItem = false;
        boolean isRight;

        int translatedKeyCode = RemoteKeyMap.translateKey(keyCode);

        switch (translatedKeyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    adapter = getAdapter();
                    if (adapter == null) {
                        return false;
                    }
                    // XOR with RTL flips the direction, so in RTL the left key moves forward:
                    // false != true gives true.
                    isRight = (translatedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) != DeviceUtils.isRtl();
                    if (getLayoutManager().getFocusedChild() != null) {
                        focusedView = getLayoutManager().getFocusedChild();
                        focusedPosition = getChildAdapterPosition(focusedView);
                        lastItem = focusedPosition == getAdapter().getItemCount() - 1;
                    }
                    // Consumes the key at the edges: left at position 0, or right on the last
                    // item. For example, right on item 4 of 5 does nothing.
                    if (focusedPosition <= 0 && !isRight) {
                        return true;
                    } else if (!(!lastItem || !isRight)) {
                        return true;
                    }
                    // For example, right from item 2 of 5 stores 3. Focus moves to item 3 and a
                    // scroll to item 4 keeps the next item in view.
                    focusedPosition += isRight ? 1 : -1;
                    // Drops any pending focus request, so a quick run of presses only focuses the
                    // latest target; if that position has no view yet, focus doesn't move.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            View view = getLayoutManager().findViewByPosition(focusedPosition);
                            if (view != null) {
                                view.requestFocus();
                            }
                        }
                    });
                    if (isRight) {
                        if (focusedPosition < getAdapter().getItemCount() - 1) {
                            smoothScrollToPosition(focusedPosition + 1);
                        }
                    } else if (focusedPosition > 0) {
                        smoothScrollToPosition(focusedPosition - 1);
                    }
                }
                // Returned for up events as well, so the release of left and right is consumed
                // too.
                return true;
            case KeyEvent.KEYCODE_ENTER:
                // Enter and the menu key only fire listeners when a child has focus, and only on
                // the down event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyEventListener != null
                        && getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    keyEventListener.onKeyPressed(focusedPosition);
                }
                return true;
            case 2031: // key code produced by RemoteKeyMap
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyEventListener != null
                        && getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    keyEventListener.onKeyPressed(focusedView, focusedPosition);
                }
                return true;
            // Up is passed on even when no child has focus, and it never moves focus inside the
            // list.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyEventListener != null) {
                    keyEventListener.onNavigateUp();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Requires a LinearLayoutManager, otherwise the cast fails. When the list itself gains focus,
     * focus is handed on to the first visible item after the current event.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    View v = getLayoutManager().findViewByPosition(focusedPosition);
                    if (v != null) {
                        v.requestFocus();
                    }
                }
            });
        }
    }
}
