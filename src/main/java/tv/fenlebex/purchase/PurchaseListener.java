package tv.fenlebex.purchase;

/**
 * Told by the purchase dialogs when a purchase went through.
 */
public interface PurchaseListener {

    void onPurchaseComplete();
}
