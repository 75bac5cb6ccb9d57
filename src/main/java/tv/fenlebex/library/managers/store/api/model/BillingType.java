package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a price item is paid once or renewed each rental period.
 */
public enum BillingType {
    @SerializedName("one-time")
    ONE_TIME,
    @SerializedName("recurring")
    RECURRING
}
