/*
 * A Gson model that pairs a single price item with an offer version and a flag saying whether the
 * client may start the purchase itself.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceOffer implements Serializable {

    /**
     * Reads as false when the JSON lacks the field.
     */
    @SerializedName(value="clientPurchaseEnabled")
    private boolean clientPurchaseEnabled;

    @SerializedName(value="offerVersion")
    private String offerVersion;

    @SerializedName(value="priceItem")
    private PriceItem priceItem;

    public boolean getClientPurchaseEnabled() {
        return clientPurchaseEnabled;
    }

    public String getOfferVersion() {
        return offerVersion;
    }

    public PriceItem getPriceItem() {
        return priceItem;
    }
}
