package tv.fenlebex.library.managers.content.api.recording.series;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo;
import tv.fenlebex.library.managers.content.api.recording.info.SeriesRecordingResponse;
import tv.fenlebex.library.managers.content.impl.ContentManager;

/**
 * Series rules keyed by ContentManager.buildSeriesKey(seriesUid, channelId), so one entry per series and
 * channel pair.
 */
public class SeriesRecordingMap implements Serializable {

    @SerializedName("seriesRecordingInfoMap")
    Map<String, SeriesRecording> seriesRecordingInfoMap;

    public SeriesRecordingMap() {
        this.seriesRecordingInfoMap = new HashMap<String, SeriesRecording>();
    }

    /**
     * Adding the same series and channel again replaces the earlier entry and its episode list.
     * The entry is stored before its ids are filled in. This works because getEpisodes returns the
     * stored list itself. A null episode list in the response leaves the entry with no episode ids.
     */
    public void addSeriesRecording(SeriesRecordingResponse seriesRecordingResponse) {
        SeriesRecording seriesRecording = new SeriesRecording(seriesRecordingResponse);
        List<String> episodes = seriesRecording.getEpisodes();
        seriesRecordingInfoMap.put(ContentManager.buildSeriesKey(seriesRecording.getSeriesUid(), seriesRecording.getChannelId()), seriesRecording);
        if (seriesRecordingResponse.getEpisodes() != null) {
            for(RecordingInfo recordingInfo :seriesRecordingResponse.getEpisodes()) {
                // Skips duplicate ids. The check is a linear scan of the list.
                if (!episodes.contains(recordingInfo.getRecordingId())) {
                    episodes.add(recordingInfo.getRecordingId());
                }
            }
        }
    }

    public Map<String, SeriesRecording> getSeriesRecordingInfoMap() {
        return seriesRecordingInfoMap;
    }

    public boolean containsSeries(String seriesUid, String channelId) {
        return seriesRecordingInfoMap.containsKey(ContentManager.buildSeriesKey(seriesUid, channelId));
    }

    public void removeSeries(String seriesUid , String channelId) {
        seriesRecordingInfoMap.remove(ContentManager.buildSeriesKey(seriesUid, channelId));
    }
}
