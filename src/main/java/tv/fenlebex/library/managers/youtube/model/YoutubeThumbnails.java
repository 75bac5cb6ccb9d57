/*
 * Gson model for a thumbnails object; only the "high" entry is mapped, and other keys are ignored.
 */
package tv.fenlebex.library.managers.youtube.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class YoutubeThumbnails implements Serializable {

    private
    @SerializedName("high")
    YoutubeThumbnail high;

    public YoutubeThumbnail getHigh() {
        return high;
    }
}
