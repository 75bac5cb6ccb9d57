package tv.fenlebex.library.managers.advertising.api.ads;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One ad of the middleware's ad list; duration in seconds.
 */
public class Advertisement implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("duration")
    private int duration;

    public Long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }
}
