/*
 * A Gson-mapped store product that can still be bought, with a purchase window and one
 * purchase-info entry per subscription offering it. filterPurchaseInfo keeps the entries whose
 * subscription id matches one of the caller's subscriptions. getCheapestPrice takes the lowest
 * price inside each kept entry and then the lowest across entries. Equality and hashing use only
 * the product id.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.subscription.api.model.Subscription;

public class AvailableProduct extends Product implements Serializable {
    @SerializedName(value = "purchasePeriod")
    private TimeWindow purchasePeriod;

    @SerializedName(value = "purchaseInfo")
    private ArrayList<PurchaseInfo> purchaseInfo;

    public TimeWindow getPurchasePeriod() {
        return purchasePeriod;
    }

    public ArrayList<PurchaseInfo> getPurchaseInfo() {
        return purchaseInfo;
    }

    /**
     * Compares each entry against every subscription with a case-insensitive id match, so an entry
     * is added once for each matching subscription. Missing or empty purchase info returns a new
     * empty list. Example: entries "A" and "B" with subscription "a" give [A].
     */
    public ArrayList<PurchaseInfo> filterPurchaseInfo(List<Subscription> channels){
        ArrayList<PurchaseInfo> set = new ArrayList<PurchaseInfo>();
        if(purchaseInfo == null || purchaseInfo.size() == 0) return set;

        for(PurchaseInfo item : purchaseInfo){
            for(Subscription channel : channels){
                if (item.getSubscriptionId().equalsIgnoreCase(channel.getId())){
                    set.add(item);
                }
            }
        }
        return set;
    }

    @Override
    public boolean equals(Object obj) {
        // Two available products are equal whenever their ids are equal, whatever their prices or
        // state; hashCode below keeps the same rule.
        return (obj != null && obj instanceof AvailableProduct)
                && ((AvailableProduct)obj).getId().equals(this.getId());
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    /**
     * Returns null when no entry matches and throws IllegalArgumentException if a matched entry
     * has no prices. Example: matched entries priced {5, 3} and {4} yield the item costing 3.
     */
    public PriceItem getCheapestPrice(List<Subscription> channels) {
        PriceItem minPrice = null;
        //go over the purchase info matching the given subscriptions
        for(PurchaseInfo purchaseInfoObj : filterPurchaseInfo(channels)){
            List<PriceItem> priceList = purchaseInfoObj.getPriceList();
            if (priceList == null || priceList.size() == 0)
                throw new IllegalArgumentException("No prices defined!");

            //cheapest price within this purchase info
            PriceItem priceVar = findCheapestPrice(priceList);
            // Strict less-than keeps the earlier entry's item when two amounts tie.
            if (minPrice == null || priceVar.getPrice().getAmount() < minPrice.getPrice().getAmount()) {
                minPrice = priceVar;
            }
        }
        return minPrice;
    }

    /**
     * Linear scan over the list; on tied amounts the first item wins, and an empty list would give
     * null, which the caller rules out.
     */
    private PriceItem findCheapestPrice(List<PriceItem> prices) {
        PriceItem minPrice = null;
        //go over all single prices
        for(PriceItem price : prices) {
            if (minPrice == null || price.getPrice().getAmount() < minPrice.getPrice().getAmount()) {
                minPrice = price;
            }
        }
        return minPrice;
    }

    @Override
    public String toString() {
        // Shows an item count of 0 when items are null.
        return String.format("Product [type: %s, id: %s, title: %s, items: %d", getType(), getId(), getTitle(), getItems() == null ? 0 : getItems().size());
    }
}
