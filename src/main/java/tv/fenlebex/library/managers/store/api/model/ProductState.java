/*
 * Client-side product states; Product starts at UNAVAILABLE and PurchasedProduct at PURCHASED.
 */
package tv.fenlebex.library.managers.store.api.model;

public enum ProductState {
    FREE,
    PURCHASED,
    PAYABLE,
    CALL_OPERATOR,
    PRE_ORDER,
    PRE_ORDERED,
    IN_OTHER_SUBSCRIPTION,
    UNAVAILABLE,
}
