/*
 * Checked exception carrying only a caller-supplied message, for missing content info.
 */
package tv.fenlebex.library.managers.store.api;

public class ContentInfoNotFoundException extends Exception {

    public ContentInfoNotFoundException(String message) {
        super(message);
    }
}
