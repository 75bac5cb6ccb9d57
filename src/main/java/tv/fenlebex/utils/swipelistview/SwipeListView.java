/*
 * Tracks a sideways drag on the row under the finger and reports it to a SwipeListViewListener,
 * while plain taps reach the listener as front-view clicks. A drag becomes a swipe once it passes
 * the touch slop: the row follows the finger and the listener hears the start and each move. On
 * release the row snaps back, and the listener hears a dismiss or a close. The fields downX,
 * downPosition and swiping carry one gesture from event to event, so each gesture needs its
 * ACTION_DOWN first.
 */
package tv.fenlebex.utils.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows are tapped (front view click) or swiped sideways past half their width to
 * be dismissed.
 */
public class SwipeListView extends ListView {

    private SwipeListViewListener swipeListViewListener;
    private final int touchSlop;
    private float downX;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Distance the finger may wander before a move counts as a swipe; smaller moves reach the
        // ListView, so taps and scrolls still work.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Taps go to the listener without the caller wiring anything, but a later
        // setOnItemClickListener call replaces this one.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.swipeListViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // This is an adapter position, or INVALID_POSITION when the touch lands outside
                // any row; such a touch never starts a swipe.
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // The swipe starts once per gesture, and the sign of dx gives its direction: down
                // at x=100 and moved to x=130 with a slop of 24 gives dx=30, so swiping starts
                // toward the right.
                if (!swiping && Math.abs(dx) > touchSlop && downPosition != INVALID_POSITION) {
                    swiping = true;
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onStartOpen(downPosition, 0, dx > 0);
                    }
                }
                if (swiping) {
                    // getChildAt counts visible children only, hence the subtraction; it gives
                    // null when the row has scrolled out.
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    if (row != null) {
                        row.setTranslationX(dx);
                    }
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onMove(downPosition, dx);
                    }
                    // Consuming the move keeps the ListView from scrolling while a row is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    float moved = ev.getX() - downX;
                    if (row != null) {
                        row.setTranslationX(0);
                    }
                    // Only ACTION_UP can dismiss; a cancel always closes. For a row 800 wide,
                    // moved=-450 passes 400 and dismisses, while moved=300 closes.
                    if (row != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(moved) > row.getWidth() / 2f) {
                        if (swipeListViewListener != null) {
                            swipeListViewListener.onDismiss(new int[] { downPosition });
                        }
                    } else if (swipeListViewListener != null) {
                        swipeListViewListener.onClosed(downPosition);
                    }
                    // Consuming the release keeps the ListView from also taking it as a click.
                    return true;
                }
                break;
            default:
                break;
        }
        // Every other event, including moves that stay within the slop, goes to the ListView for
        // scrolling and clicks.
        return super.onTouchEvent(ev);
    }
}
