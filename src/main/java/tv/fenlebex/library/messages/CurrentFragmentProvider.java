package tv.fenlebex.library.messages;

/**
 * Tells the tag of the screen the activity shows now.
 */
public interface CurrentFragmentProvider {
    String getCurrentTag();
}
