/*
 * Payload for PRODUCT_PURCHASED wrapping the PurchasedProduct just bought; the product is exposed
 * only through toString.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;

public class ProductPurchasedEvent extends Event {

    private PurchasedProduct product;

    public ProductPurchasedEvent(PurchasedProduct product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return String.format("ProductPurchasedEvent [product: %s]", product);
    }
}
