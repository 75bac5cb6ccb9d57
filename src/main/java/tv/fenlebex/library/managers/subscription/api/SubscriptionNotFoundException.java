/*
 * Checked exception carrying only a caller-supplied message, for missing subscriptions.
 */
package tv.fenlebex.library.managers.subscription.api;

public class SubscriptionNotFoundException extends Exception {

    public SubscriptionNotFoundException(String message) {
        super(message);
    }
}
