/*
 * A product the user has already bought, which marks itself PURCHASED on construction and carries
 * an availability window plus the purchase detail. isExpired decides from the window, using the
 * five-minute lead that TimeWindow applies before the start. Equality, as for available products,
 * goes by id alone.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class PurchasedProduct extends Product implements Serializable {
    @SerializedName(value = "availabilityPeriod")
    private TimeWindow availabilityPeriod;

    @SerializedName(value = "purchaseInfo")
    private PurchaseDetail purchaseInfo;

    public PurchasedProduct(){
        setState(ProductState.PURCHASED);
    }

    public TimeWindow getAvailabilityPeriod() {
        return availabilityPeriod;
    }

    public PurchaseDetail getPurchaseInfo() {
        return purchaseInfo;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof PurchasedProduct)
                && ((PurchasedProduct)obj).getId().equals(this.getId());
    }

    /**
     * Returns true when the availability period is missing or is neither active nor upcoming.
     */
    public boolean isExpired(){
        if(availabilityPeriod == null) return true;

        // Example: a window that ended an hour ago is neither active nor upcoming, so it counts as
        // expired; one starting tomorrow is upcoming, so it does not.
        return !availabilityPeriod.isActive() && !availabilityPeriod.isUpcoming();
    }

    @Override
    public String toString(){
        // Locale.US fixes how the item count is formatted, whatever the device locale is.
        return String.format(Locale.US,
                "PurchasedProduct [type: %s, id: %s, title: %s, items: %d",
                getType(), getId(), getTitle(), getItems().size());
    }
}
