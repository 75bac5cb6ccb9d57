/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package tv.fenlebex.library.components.exception;

public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException(String message) {
        super(message);
    }
}
