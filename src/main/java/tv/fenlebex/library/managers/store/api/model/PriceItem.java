/*
 * A Gson model for one purchasable price option: the price with its amount, a billing type, and a
 * rental period given as a unit plus a count. AvailableProduct ranks these items by the price's
 * amount.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceItem implements Serializable {
    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "price")
    private Price price;

    @SerializedName(value = "billingType")
    private BillingType billingType;

    @SerializedName(value = "rentalPeriodUnit")
    private RentalPeriodUnit rentalPeriodUnit;

    /**
     * Count of rentalPeriodUnit units; as a primitive it reads as 0 when the JSON omits it.
     */
    @SerializedName(value = "rentalPeriodValue")
    private long rentalPeriodValue;

    public String getId() {
        return id;
    }

    public Price getPrice() {
        return price;
    }

    public BillingType getBillingType() {
        return billingType;
    }

    public RentalPeriodUnit getRentalPeriodUnit() {
        return rentalPeriodUnit;
    }

    public long getRentalPeriodValue() {
        return rentalPeriodValue;
    }
}
