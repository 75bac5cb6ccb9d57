/*
 * Purchase state of a content item or media entry as decoded from JSON: linked subscription and
 * product ids, the ids of purchased products, the validity limit, the status and the price range.
 * PurchaseInfoMapper turns it into a DTO.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.store.api.model.ProductState;

public class PurchaseInfo implements Serializable {
    @SerializedName("subscriptionIds")
    private List<String> subscriptionIds = null;
    @SerializedName("productIds")
    private List<String> productIds = null;
    @SerializedName("purchasedProductIds")
    private List<String> purchasedProductIds = null;
    /**
     * Must be present when mapped, since PurchaseInfoMapper calls toString() on it; it is kept as
     * a raw number.
     */
    @SerializedName("validTill")
    private Long validTill;
    /**
     * Read directly by ContentMapper for the summary's status.
     */
    @SerializedName("status")
    private ProductState status;
    @SerializedName("priceInfo")
    private PriceInfo priceInfo;

    public Long getValidTill() {
        return validTill;
    }

    public ProductState getStatus() {
        return status;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public List<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public List<String> getPurchasedProductIds() {
        return purchasedProductIds;
    }
}
