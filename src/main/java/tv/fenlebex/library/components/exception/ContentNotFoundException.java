/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package tv.fenlebex.library.components.exception;

public class ContentNotFoundException extends Exception {

    public ContentNotFoundException(String message) {
        super(message);
    }
}
