package tv.fenlebex.purchase.layouts;

import tv.fenlebex.library.managers.subscription.api.model.Subscription2;

/**
 * Told which subscription the user chose in the purchase dialog.
 */
public interface SubscriptionSelectionCallback {
    void onSubscriptionSelected(Subscription2 subscription);
}
