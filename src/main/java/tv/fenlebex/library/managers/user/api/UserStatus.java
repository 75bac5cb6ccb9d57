/*
 * Gson maps the JSON values ACTIVE, INACTIVE and PROSPECTIVE onto these constants; UserProfile
 * keeps one in its status field.
 */
package tv.fenlebex.library.managers.user.api;

import com.google.gson.annotations.SerializedName;

public enum UserStatus {
    @SerializedName("ACTIVE")
    ACTIVE,

    @SerializedName("INACTIVE")
    INACTIVE,

    @SerializedName("PROSPECTIVE")
    PROSPECTIVE
}
