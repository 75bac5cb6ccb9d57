/*
 * Gson maps the lowercase JSON values "basic" and "extra" onto these two constants.
 */
package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

public enum SubscriptionType {
    @SerializedName("basic")
    BASIC,

    @SerializedName("extra")
    EXTRA
}
