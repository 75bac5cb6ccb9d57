package tv.fenlebex.library.messages;

/**
 * Tells whether one of a screen's items holds the focus.
 */
public interface FocusAware {
    boolean hasFocusedItem();
}
