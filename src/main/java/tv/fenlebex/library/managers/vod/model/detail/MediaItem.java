/*
 * Describes one playable version of a content item as decoded from JSON: its purchase state, audio
 * and subtitle lists, quality, 3D flag, and the resources for the main media and its trailer.
 * MediaMapper copies it into a MediaDto and maps only the purchase info.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.vod.model.VideoQuality;

public class MediaItem implements Serializable {
    @SerializedName("id")
    private String id;
    /**
     * Required by MediaMapper, which passes it to PurchaseInfoMapper unchecked.
     */
    @SerializedName("purchaseInfo")
    private PurchaseInfo purchaseInfo;
    @SerializedName("audios")
    private List<String> audios = null;
    @SerializedName("subtitles")
    private List<String> subtitles = null;
    @SerializedName("quality")
    private VideoQuality quality;
    /**
     * The JSON key is3D fills a field of the same name, read through is3D().
     */
    @SerializedName("is3D")
    private Boolean is3D;
    @SerializedName("mediaResources")
    private List<MediaResource> mediaResources = null;
    @SerializedName("trailerResources")
    private List<MediaResource> trailerResources = null;

    public String getId() {
        return id;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public List<String> getAudios() {
        return audios;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public Boolean is3D() {
        return is3D;
    }

    public List<MediaResource> getMediaResources() {
        return mediaResources;
    }

    public List<MediaResource> getTrailerResources() {
        return trailerResources;
    }
}
