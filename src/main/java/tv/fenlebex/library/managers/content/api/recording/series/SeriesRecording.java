/*
 * Lighter copy of a series rule built from a SeriesRecordingResponse. It keeps the ids, the
 * enabled flag and a title, and reduces the episodes to a list of recording id strings.
 */
package tv.fenlebex.library.managers.content.api.recording.series;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.recording.info.SeriesRecordingResponse;

public class SeriesRecording implements Serializable {

    @SerializedName("seriesUid")
    private String seriesUid;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("title")
    private String title;

    @SerializedName("episodes")
    private List<String> episodes;

    @SerializedName("recordingEnabled")
    private boolean recordingEnabled;

    /**
     * The title comes from the first episode only and stays null when the episode list is null or
     * empty. The episode list always starts empty here. Callers such as SeriesRecordingMap fill it
     * through the list object that getEpisodes returns.
     */
    public SeriesRecording(SeriesRecordingResponse seriesRecordingResponse) {
        this.seriesUid = seriesRecordingResponse.getSeriesUid();
        this.channelId = seriesRecordingResponse.getChannelId();
        if (seriesRecordingResponse.getEpisodes() != null && !seriesRecordingResponse.getEpisodes().isEmpty()) {
            this.title = seriesRecordingResponse.getEpisodes().get(0).getTitle();
        }
        this.episodes = new ArrayList<String>();
        this.recordingEnabled = seriesRecordingResponse.isRecordingEnabled();
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<String> getEpisodes() {
        return episodes;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

}
