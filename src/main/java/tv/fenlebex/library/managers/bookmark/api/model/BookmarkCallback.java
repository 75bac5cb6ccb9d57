package tv.fenlebex.library.managers.bookmark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Who set a bookmark; the server calls SYSTEM bookmarks AUTO and USER bookmarks MANUAL.
 */
public enum BookmarkCallback {
    @SerializedName("AUTO")
    SYSTEM,
    @SerializedName("MANUAL")
    USER
}
