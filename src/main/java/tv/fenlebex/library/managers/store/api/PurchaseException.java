/*
 * Checked exception carrying only a caller-supplied message, for failed purchases.
 */
package tv.fenlebex.library.managers.store.api;

public class PurchaseException extends Exception {

    public PurchaseException(String message) {
        super(message);
    }
}
