/*
 * Outer wrapper for the data, then vodLibrary, JSON shape, pointing to LibraryPayload; not
 * Serializable.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

public class LibraryEnvelope {

    @SerializedName("data")
    private LibraryPayload data;

    public LibraryPayload getData() {
        return data;
    }
}
