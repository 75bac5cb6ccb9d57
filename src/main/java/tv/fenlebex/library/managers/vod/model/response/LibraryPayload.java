/*
 * Holds the VodLibrary under the vodLibrary key for LibraryEnvelope; same JSON shape as
 * LibraryData but not Serializable.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

public class LibraryPayload {

    @SerializedName("vodLibrary")
    private VodLibrary vodLibrary;

    public VodLibrary getVodLibrary() {
        return vodLibrary;
    }
}
