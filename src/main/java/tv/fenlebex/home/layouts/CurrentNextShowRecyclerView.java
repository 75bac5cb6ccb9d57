/*
 * RecyclerView row that handles remote-control keys itself instead of relying on default focus
 * search. dispatchKeyEvent lets only left, right, enter and key 2031 into onKeyDown. Left and
 * right move focus one item at a time through a posted request and scroll one item further. Enter
 * reports the focused position to the key listener. Key 2031 looks up the focused channel's
 * current programme through the adapter's item list and EpgManager, then reports the programme
 * with its position. The size listener is one-shot: it is called once, either right away when the
 * size is already known or on the next onSizeChanged, and then dropped.
 */
package tv.fenlebex.home.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.fenlebex.home.currentnext.CurrentNextShowAdapter;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.listeners.ElementSelectedListener;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;

public class CurrentNextShowRecyclerView extends RecyclerView {
    /**
     * Stay 0 until the first onSizeChanged, which is how setOnSizeChangedListener tells whether
     * the size is known.
     */
    private int width = 0;
    private int height = 0;
    private SizeChangedListener sizeChangedListener;
    private KeyEventListener keyListener;
    private ElementSelectedListener elementSelectedListener;
    /**
     * Main-looper handler that runs the delayed focus requests from left and right presses.
     */
    private Handler handler;
    private View focusedView;
    /**
     * Kept between key presses, so a press with no focused child moves relative to the last known
     * position.
     */
    private int focusedPosition;

    public CurrentNextShowRecyclerView(Context context) {
        super(context);
        initHandler();
    }

    public CurrentNextShowRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public CurrentNextShowRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    /**
     * If the view was already laid out, the listener gets the stored size at once, with -1 for the
     * old size, and is cleared. Otherwise onSizeChanged delivers it later.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
        if (width != 0
                && height != 0
                && sizeChangedListener != null) {
            this.sizeChangedListener.onSizeChanged(width, height, -1, -1);
            sizeChangedListener = null;
        }
    }

    public void setOnKeyEventPressed(KeyEventListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setOnElementSelectedListener(ElementSelectedListener elementSelectedListener) {
        this.elementSelectedListener = elementSelectedListener;
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the four listed translated keys reach onKeyDown, on key-down; their key-up is consumed.
     * Every other key returns false without reaching super, so it is not handled here. The raw
     * keyCode is passed on, and onKeyDown translates it again.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int translatedKey = RemoteKeyMap.translateKey(keyCode);
        switch (translatedKey) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_ENTER:
            case 2031:
                // Key-up events return true without calling onKeyDown.
                return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(keyCode, event);
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int translatedKey = RemoteKeyMap.translateKey(keyCode);

        switch (translatedKey) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (getAdapter() == null) {
                    return false;
                }

                boolean moveForward = translatedKey == KeyEvent.KEYCODE_DPAD_RIGHT;
                // In right-to-left layouts the D-pad direction is reversed, so left moves forward.
                if (DeviceUtils.isRtl()) {
                    moveForward = !moveForward;
                }

                boolean lastItemFocused = false;

                // When getFocusedChild() gives no view, the focusedPosition from the last key press is reused.
                if (getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    // Without a focused child this stays false, so a forward move from a stale
                    // position is not blocked at the end.
                    lastItemFocused = focusedPosition == getAdapter().getItemCount() - 1;
                }

                // At position 0 pressing back, or on the last item pressing forward, the key is
                // consumed and nothing moves.
                if (focusedPosition <= 0
                        && !moveForward) {
                    return true;
                } else if (lastItemFocused
                        && moveForward) {
                    return true;
                } else {
                    // For example, focus on 3 and a forward press gives 4.
                    focusedPosition += moveForward ? 1 : -1;
                    // Dropping every pending runnable leaves only one focus request after rapid
                    // presses, and it reads focusedPosition when it runs, not when it was posted.
                    handler.removeCallbacksAndMessages(null);
                    // Posting lets the scroll below take effect first. If the target view is still
                    // not laid out, findViewByPosition returns null and no focus or selection
                    // happens.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            View itemView = getLayoutManager()
                                    .findViewByPosition(focusedPosition);
                            if (itemView != null) {
                                itemView.requestFocus();
                                elementSelectedListener.onElementSelected(focusedPosition);
                            }
                        }
                    });
                    if (moveForward) {
                        // Scrolls one item past the new position so its neighbour is laid out for
                        // the next press. With 10 items and a new position of 4 it scrolls to 5;
                        // at position 9 it does not scroll.
                        if (focusedPosition < getAdapter().getItemCount() - 1) {
                            scrollToPosition(focusedPosition + 1);
                        }
                    } else {
                        if (focusedPosition > 0) {
                            scrollToPosition(focusedPosition - 1);
                        }
                    }
                    return true;
                }
            // Enter is consumed even when there is no listener or no getFocusedChild() view.
            case KeyEvent.KEYCODE_ENTER:
                if (keyListener != null
                        && getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    keyListener.onKeyPressed(focusedPosition);
                }
                return true;
            case 2031:
                if (keyListener != null
                        && getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    // A final copy is taken so later presses that change focusedPosition do not
                    // alter this lookup or its report.
                    final int pressedPosition = focusedPosition;
                    new BackgroundTask<Program>(
                            new Task<Program>() {
                                @Override
                                public Program run() throws Exception {
                                    return fetchCurrentShow();
                                }

                                // Runs off the main thread and uses the position taken when the
                                // key was pressed.
                                public Program fetchCurrentShow() throws Exception {
                                    // The cast assumes the attached adapter is a
                                    // CurrentNextShowAdapter.
                                    final CurrentNextShowAdapter adapter =
                                            (CurrentNextShowAdapter) getAdapter();
                                    final UserChannel userChannel = adapter.getItems()
                                            .get(pressedPosition);
                                    return EpgManager.getInstance().getCurrentProgram(userChannel.getChannelId());
                                }
                            }, new RestCallback<Program>() {
                        @Override
                        public void onSuccess(Program response) {
                            onProgramLoaded(response);
                        }

                        public void onProgramLoaded(Program program) {
                            // When no current programme is found, the key listener is not called.
                            if (program != null) {
                                keyListener.onKeyPressed(program, pressedPosition);
                            }
                        }
                    }
                    ).execute();
                }
                return true;
        }

        // Only keys outside the four handled ones fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The listener is called once and then cleared, so later size changes are not reported to
        // it.
        if (sizeChangedListener != null) {
            this.sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
            sizeChangedListener = null;
        }
    }


    /**
     * Does nothing when the item at position is not currently laid out.
     */
    public void focusItem(int position) {
        View view = getLayoutManager().findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
        }
    }
}
