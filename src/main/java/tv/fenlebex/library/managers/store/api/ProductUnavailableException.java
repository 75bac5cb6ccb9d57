/*
 * Checked exception carrying only a caller-supplied message, for unavailable products.
 */
package tv.fenlebex.library.managers.store.api;

public class ProductUnavailableException extends Exception {

    public ProductUnavailableException(String message) {
        super(message);
    }
}
