/*
 * Wraps a SeriesRecording and resolves its stored episode ids into full RecordingItem objects on
 * demand through the ContentManager singleton; the other getters forward to the wrapped rule.
 */
package tv.fenlebex.library.managers.content.api.recording.series;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

@SuppressWarnings("UnusedDeclaration")
public class SeriesRecordingItem implements Serializable {

    @SerializedName("seriesRecordingInfo")
    private SeriesRecording seriesRecordingInfo;


    public SeriesRecordingItem(SeriesRecording seriesInfo) {
        this.seriesRecordingInfo = seriesInfo;
    }

    public String getSeriesUid() {
        return this.seriesRecordingInfo.getSeriesUid();
    }

    public String getChannelId() {
        return this.seriesRecordingInfo.getChannelId();
    }

    /**
     * Looks up each id in list order, with one ContentManager call per id. Ids that raise
     * RecordingNotFoundException are dropped, so three ids with one missing yield two items. A
     * RestApiException or NoUserLoggedInException stops the loop and propagates, and the items
     * already found are lost.
     */
    public List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException {
        List<String> recordingIds = this.seriesRecordingInfo.getEpisodes();
        List<RecordingItem> recordings = new ArrayList<RecordingItem>();

        for (String recordId : recordingIds) {
            try {
                RecordingItem recording = ContentManager.getInstance().getRecordingById(recordId);
                recordings.add(recording);
            } catch (RecordingNotFoundException e) {
                // ignore
            }
        }

        return recordings;
    }

    public String getTitle() {
        return seriesRecordingInfo.getTitle();
    }

    public SeriesRecording getSeriesRecordingInfo() {
        return seriesRecordingInfo;
    }
}
