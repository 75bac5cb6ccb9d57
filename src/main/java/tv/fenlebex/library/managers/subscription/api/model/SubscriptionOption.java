package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Renewal of an active subscription; the lower-case name goes on the wire.
 */
public enum SubscriptionOption {
    @SerializedName("recurring")
    RECURRING,
    @SerializedName("canceled")
    CANCELED
}
