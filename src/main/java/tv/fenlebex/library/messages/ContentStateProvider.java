package tv.fenlebex.library.messages;

/**
 * Tells whether a screen has any items to show.
 */
public interface ContentStateProvider {
    boolean hasItems();
}
