package tv.fenlebex.library.messages;

/**
 * Marks an object whose content may not be loaded yet.
 */
public interface Loadable {

    /**
     * @return whether the content has been loaded
     */
    public boolean isLoaded();

}
