package tv.fenlebex.utils.click;

import android.view.View;

/**
 * Receives the item clicks of a grid that AdapterViewClickSupport handles. Double clicks are
 * reported only where double-tap detection is on; a listener that has no use for them need not
 * handle them.
 */
public interface GridClickListener {

    void onItemClick(View view, int position);

    /**
     * Long clicks are not routed through the click support; grids that handle them set their own
     * long-click listener.
     */
    default void onItemLongClick(View view, int position) {
    }

    default void onDoubleClick(View view, int position) {
    }
}
