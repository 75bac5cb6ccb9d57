package tv.fenlebex.utils.dragsortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List whose rows can be moved to another position or removed. The list itself only reports the
 * change: the drop listener moves the row in its adapter, the remove listener takes it out.
 * On a set-top box the rows are moved and removed with the remote's keys through
 * {@link #moveItem(int, int)} and {@link #removeItem(int)}.
 */
public class DragSortListView extends ListView {

    /**
     * Hears that the row at one position is to be moved to another.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Hears that the row at a position is to be removed.
     */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    /**
     * Moves the row at {@code from} to {@code to} through the drop listener.
     */
    public void moveItem(int from, int to) {
        if (dropListener != null) {
            int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
            if (from >= 0 && to >= 0 && from < count && to < count) {
                dropListener.drop(from, to);
            }
        }
    }

    /**
     * Removes the row at {@code which} through the remove listener.
     */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }
}
