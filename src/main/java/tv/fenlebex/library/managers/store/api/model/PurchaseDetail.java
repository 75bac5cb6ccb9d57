/*
 * A Gson model for the purchase record of a bought product, carrying just the price item that
 * applied; PurchasedProduct reads it from "purchaseInfo".
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchaseDetail implements Serializable {

    @SerializedName(value = "priceItem")
    private PriceItem priceItem;

    public PriceItem getPriceItem() {
        return priceItem;
    }

}
