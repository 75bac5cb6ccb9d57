/*
 * Gson-filled holder of a series uid; the getter returns null when the JSON has no seriesUid key.
 */
package tv.fenlebex.library.managers.content.api.epg.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The series a program belongs to.
 */
public class SeriesInfo implements Serializable {

    @SerializedName("seriesUid")
    private String seriesUid;

    public String getSeriesUid() {
        return seriesUid;
    }
}
