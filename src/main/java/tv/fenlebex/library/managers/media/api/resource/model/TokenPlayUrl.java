package tv.fenlebex.library.managers.media.api.resource.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of a media resource's token URL: the real play URL and until when (epoch millis) it can
 * be used.
 */
public class TokenPlayUrl implements Serializable {

    @SerializedName("playUrl")
    private String playUrl;

    @SerializedName("validTill")
    private long validTill;

    public String getPlayUrl() {
        return playUrl;
    }

    public long getValidTill() {
        return validTill;
    }
}
