package tv.fenlebex.utils.helpers;

import android.view.View;
import android.view.ViewGroup;

/**
 * Converts scroll offsets of the horizontal EPG into x positions inside a view, taking the view's
 * layout direction into account.
 */
public final class ScrollPositions {

    private ScrollPositions() {
    }

    /**
     * Keeps x within the view's width.
     */
    public static int clampPosition(int x, View view) {
        return Math.max(0, Math.min(x, view.getWidth()));
    }

    /**
     * Maps an x counted from the start edge to the view's own x (mirrored in RTL).
     */
    public static int toViewX(int x, View view) {
        if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return view.getWidth() - x;
        }
        return x;
    }

    /**
     * Offset of a child's start edge inside its parent; negative when it is partly scrolled out.
     */
    public static int getStartOffset(View child) {
        if (child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL && child.getParent() instanceof ViewGroup) {
            return ((ViewGroup) child.getParent()).getWidth() - child.getRight();
        }
        return child.getLeft();
    }
}
