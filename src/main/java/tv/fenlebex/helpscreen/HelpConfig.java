/*
 * Holds where a help tooltip goes: an anchor point, whether it can be dismissed, and how the
 * tooltip sits against the anchor vertically and horizontally.
 */
package tv.fenlebex.helpscreen;

public class HelpConfig {
    /** The x and y coordinates anchor of the element */
    public int anchorX, anchorY;
    public boolean dismissable;
    public enum VerticalPlacement {
        TOP,
        BOTTOM
    };
    public enum HorizontalAlignment {
        LEFT,
        RIGHT,
        CENTER
    };
    public VerticalPlacement verticalPlacement;
    public HorizontalAlignment horizontalAlignment;

    /**
     * Vertical placement is not taken here; it defaults to BOTTOM, so the tooltip sits below the
     * anchor unless the five-argument constructor is used.
     */
    public HelpConfig(int anchorX, int anchorY, boolean dismissable, HorizontalAlignment alignment) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.dismissable = dismissable;
        this.horizontalAlignment = alignment;
        this.verticalPlacement = VerticalPlacement.BOTTOM;
    }

    public HelpConfig(int anchorX, int anchorY, boolean dismissable, HorizontalAlignment horizontalAlignment, VerticalPlacement verticalPlacement) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.dismissable = dismissable;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalPlacement = verticalPlacement;
    }
}
