/*
 * Adds tap and long-press handling to a RecyclerView's items. onInterceptTouchEvent marks the
 * child under the pointer as selected on down and move, and clears the mark on other actions. It
 * feeds every event to a GestureDetector, whose callbacks pass the remembered view and adapter
 * position to the ClickListener. selectedView and selectedPosition are the state shared between
 * the intercept step and the gesture callbacks.
 */
package tv.fenlebex.video.layouts.recycler;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchHandler implements RecyclerView.OnItemTouchListener {
    protected ClickListener listener;
    private GestureDetector gestureDetector;
    private View selectedView;
    private int selectedPosition;

    public RecyclerTouchHandler(Context context, final ClickListener clickListener) {
        this.gestureDetector = new GestureDetector(context, new GestureHandler());
        this.listener = clickListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        //on touch down or move, pick the view under the pointer
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {

            //if move event occurred, remove highlight from previously selected view
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // The old view is unmarked before the view now under the pointer is picked, so the
                // highlight follows the pointer.
                clearSelection();
            }

            selectedView = rv.findChildViewUnder(e.getX(), e.getY());
            selectedPosition = rv.getChildAdapterPosition(selectedView);

            //set select state to view
            if (selectedView != null) {
                selectedView.setSelected(true);
            }
        } else {
            // Up and cancel only unset the selected flag; selectedView is kept, so onSingleTapUp,
            // which the detector calls below, still receives it.
            clearSelection();
        }


        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    private void clearSelection() {
        if (selectedView != null && selectedView.isSelected()) {
            selectedView.setSelected(false);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    protected class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false makes the detector report the down event as not handled.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (selectedView != null) {
                clearSelection();
                // The position comes from the last down or move, so a tap reports the item last
                // under the pointer.
                listener.onItemClick(selectedView, selectedPosition);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (selectedView != null) {
                clearSelection();
                listener.onItemLongClick(selectedView, selectedPosition);
            }
        }
    }

    public interface ClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }
}
