package tv.fenlebex.library.managers.content.api.channel.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;

/**
 * A mosaic entry of the channel-mosaics list: the mosaic channel's id, its grid ("rows x columns"),
 * the channels shown in the tiles and the mosaic's own streams.
 */
public class ChannelInfo2 implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("matrix")
    private String matrix;

    @SerializedName("channelIds")
    private ArrayList<String> channelIds;

    @SerializedName("streams")
    private List<MediaResource> streams;

    public Long getId() {
        return id;
    }

    public String getMatrix() {
        return matrix;
    }

    public ArrayList<String> getChannelIds() {
        return channelIds;
    }

    public List<MediaResource> getStreams() {
        return streams;
    }
}
