/*
 * Receives one series rule from JSON as Gson reads it: the series id, the channel id, whether
 * recording is enabled, and the full RecordingInfo of each episode. SeriesRecording and
 * SeriesRecordingMap turn it into a lighter form that keeps only the episode ids and the first
 * episode's title.
 */
package tv.fenlebex.library.managers.content.api.recording.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SeriesRecordingResponse implements Serializable {

    @SerializedName("seriesUid")
    private String seriesUid;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("recordingEnabled")
    private boolean recordingEnabled;

    @SerializedName("episodes")
    private List<RecordingInfo> episodes;

    public SeriesRecordingResponse() {
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<RecordingInfo> getEpisodes() {
        return episodes;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

}
