/*
 * Callback told which product and media a clicked purchase row belongs to.
 */
package tv.fenlebex.purchase.layouts;

import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.vod.dto.MediaDto;

public interface PurchaseSelectionListener
{
    void onPurchaseSelected(Product pProduct, MediaDto pMediaDto);
}
