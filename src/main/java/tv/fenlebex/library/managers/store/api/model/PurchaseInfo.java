/*
 * A Gson model for the terms under which one subscription offers an available product:
 * subscription id, offer version, a list of price options and a client-purchase flag.
 * AvailableProduct matches subscriptionId case-insensitively, and getCheapestPrice throws if a
 * matched entry's priceList is null or empty.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseInfo implements Serializable {

    @SerializedName(value = "subscriptionId")
    private String subscriptionId;

    @SerializedName(value = "offerVersion")
    private String offerVersion;

    @SerializedName(value = "priceList")
    private ArrayList<PriceItem> priceList;

    @SerializedName(value = "clientPurchaseEnabled")
    private boolean clientPurchaseEnabled;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getOfferVersion() {
        return offerVersion;
    }

    public ArrayList<PriceItem> getPriceList() {
        return priceList;
    }

    public boolean getClientPurchaseEnabled() {
        return clientPurchaseEnabled;
    }

}
