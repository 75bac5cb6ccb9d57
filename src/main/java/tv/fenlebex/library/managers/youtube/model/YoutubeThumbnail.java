/*
 * Gson model for one thumbnail entry, mapping the JSON url field to the url member.
 */
package tv.fenlebex.library.managers.youtube.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class YoutubeThumbnail implements Serializable {

    public
    @SerializedName("url")
    String url;

    public String getUrl() {
        return url;
    }
}
