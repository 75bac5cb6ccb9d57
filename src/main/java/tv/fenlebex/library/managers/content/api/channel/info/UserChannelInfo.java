/*
 * Stores a user's settings for one channel: an optional custom name and number, a parental hiding
 * flag, and preferred audio and subtitle languages. UserChannel reads the name and number as
 * overrides of the channel's own values and falls back to the channel's values when they are
 * unset.
 */
package tv.fenlebex.library.managers.content.api.channel.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserChannelInfo implements Serializable {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    /**
     * Boxed so that null can mean no custom number, in which case UserChannel uses
     * ChannelInfo.getNumber instead.
     */
    @SerializedName("number")
    private Integer number;

    @SerializedName("parentalHidden")
    private boolean parentalHidden;

    @SerializedName("audioLanguage")
    private String audioLanguage;

    @SerializedName("subtitleLanguage")
    private String subtitleLanguage;

    /**
     * The audio and subtitle languages are not set here, so they stay null unless deserialization
     * fills them.
     */
    public UserChannelInfo(Long id, String name, Integer number, boolean parentalHidden) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parentalHidden = parentalHidden;
    }

    public Integer getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isParentalHidden() {
        return parentalHidden;
    }

    public void setParentalHidden(boolean parentalHidden) {
        this.parentalHidden = parentalHidden;
    }

    public String getAudioLanguage() {
        return audioLanguage;
    }

    public String getSubtitleLanguage() {
        return subtitleLanguage;
    }
}
