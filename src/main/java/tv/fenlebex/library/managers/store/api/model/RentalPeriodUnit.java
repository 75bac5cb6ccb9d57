/*
 * Units for a price item's rental period, read from lowercase JSON names.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum RentalPeriodUnit {
    @SerializedName(value = "hour")
    HOUR,

    @SerializedName(value = "day")
    DAY,

    @SerializedName(value = "month")
    MONTH,

    @SerializedName(value = "fixed")
    FIXED;

    /**
     * Appends the constant name to a fixed prefix, so DAY yields a key ending in "_DAY".
     */
    public static String getLocalizationConstant(RentalPeriodUnit rentalPeriodUnit) {
        return "BEETV_RENTAL_PERIOD_UNIT_" + rentalPeriodUnit.toString();
    }

}
