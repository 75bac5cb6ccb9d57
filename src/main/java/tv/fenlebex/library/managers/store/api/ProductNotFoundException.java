/*
 * Checked exception carrying only a caller-supplied message, for missing products.
 */
package tv.fenlebex.library.managers.store.api;

public class ProductNotFoundException extends Exception {

    public ProductNotFoundException(String message) {
        super(message);
    }
}
