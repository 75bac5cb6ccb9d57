/*
 * Describes one channel as received from the server: its identity, number, type, capability flags,
 * age rating, image URLs and the stream lists used for playback. Image loading is handed to the
 * shared ImageCache along with the stored URL. The stream lookup changes for mosaic channels once
 * a ChannelInfo2 has been attached through setEpg. UserChannel wraps this class and combines its
 * capability flags with license checks.
 */
package tv.fenlebex.library.managers.content.api.channel.info;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;

public class ChannelInfo implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private int number;

    @SerializedName("type")
    private ChannelType2 type;

    @SerializedName("hd")
    private boolean hd;

    @SerializedName("programRecordable")
    private boolean programRecordable;

    @SerializedName("timeshift")
    private boolean timeshift;

    @SerializedName("instantRecordable")
    private boolean instantRecordable;

    /**
     * Boxed so that a missing value can stay null, which getAgeRating reports as 0.
     */
    @SerializedName("ageRating")
    private Integer ageRating;

    @SerializedName("icon")
    private String icon;

    @SerializedName("poster")
    private String poster;

    /**
     * Unlike the other fields, this one has no SerializedName annotation. It is set through setEpg
     * and is read by getStreams for mosaic channels.
     */
    private ChannelInfo2 epg;

    @SerializedName("streams")
    private List<MediaResource> streams;

    @SerializedName("pipStreams")
    private List<MediaResource> pipStreams;

    @SerializedName("uid")
    private String uid;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public ChannelType2 getType() {
        return type;
    }

    public boolean isHd() {
        return hd;
    }

    public boolean isProgramRecordable() {
        return programRecordable;
    }

    public boolean isTimeshift() {
        return timeshift;
    }

    public boolean isInstantRecordable() {
        return instantRecordable;
    }

    public Integer getAgeRating() {
        return ageRating == null ? 0 : ageRating;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Loads the icon URL into the given view, tagged for the cache as a channel icon.
     */
    public void loadIcon(View imageView, ImageCallback callback) {
        ImageCache.getInstance().loadImage(getIcon(), ImageType.CHANNEL_ICON, imageView, callback);
    }

    /**
     * Uses the channel's own list whenever the type is not mosaic or no ChannelInfo2 is attached.
     */
    public List<MediaResource> getStreams() {
        // Mosaic channels take their streams from the attached info
        if (type == ChannelType2.MOSAIC && epg != null) {
            return epg.getStreams();
        }
        return streams;
    }

    public List<MediaResource> getPipStreams() {
        return pipStreams;
    }

    public ChannelInfo2 getEpg() {
        return epg;
    }

    public void setEpg(ChannelInfo2 epg) {
        this.epg = epg;
    }

    public void setAgeRating(Integer ageRating) {
        this.ageRating = ageRating;
    }

    public String getUid() {
        return uid;
    }

    public String getPoster() {
        return poster;
    }

    /**
     * Works like loadIcon but uses the poster URL and passes image type 0 instead of CHANNEL_ICON.
     */
    public void loadPoster(View imageView, ImageCallback callback) {
        ImageCache.getInstance().loadImage(getPoster(), 0, imageView, callback);
    }
}
