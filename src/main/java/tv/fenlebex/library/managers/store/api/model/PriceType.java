package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * What a price is counted in.
 */
public enum PriceType {
    @SerializedName("currency")
    CURRENCY,
    @SerializedName("pay-points")
    PAY_POINTS
}
