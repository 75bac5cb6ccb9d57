/*
 * Serializable middle layer of a library reply, holding the VodLibrary under the vodLibrary key.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryData implements Serializable {

    @SerializedName("vodLibrary")
    private VodLibrary vodLibrary;

    public VodLibrary getVodLibrary() {
        return vodLibrary;
    }
}
