package tv.fenlebex.library.managers.events;

/**
 * Payload of LAYOUT_DIRECTION_CHANGED; listeners read the new direction from getRightToLeft, as
 * toString does not include it.
 */
public class LayoutDirectionChangedEvent extends Event {
    private boolean rightToLeft;

    /**
     * Instantiates new {@link LayoutDirectionChangedEvent}.
     *
     * @param rightToLeft - a flag that determines if the current layout direction
     *                    should be right to left (true), or the opposite (false).
     */
    public LayoutDirectionChangedEvent(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public boolean getRightToLeft() {
        return rightToLeft;
    }

    @Override
    public String toString() {
        return String.format("LayoutDirectionChangedEvent");
    }
}
