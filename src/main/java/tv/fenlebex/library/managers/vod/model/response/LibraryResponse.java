/*
 * Serializable outer wrapper of a library reply, decoding data, then vodLibrary, through
 * LibraryData.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryResponse implements Serializable {

    @SerializedName("data")
    private LibraryData data;

    public LibraryData getData() {
        return data;
    }
}
