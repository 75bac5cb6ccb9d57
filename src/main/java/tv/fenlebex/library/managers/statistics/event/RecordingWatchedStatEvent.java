/*
 * Times one recording playback for the statistics upload. The constructor stamps the start time
 * with duration zero, updateDuration sets the whole seconds elapsed since then, and toJson writes
 * the recording ID with the shared identifiers and start time. The manager compares getRecordingId
 * with stopped or newly played content to decide when to close the event.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.DateUtils3;

/**
 * Event class for RecordingWatched statistics event
 */
public class RecordingWatchedStatEvent extends StatEvent {

    private String recordingId;
    private long startTime;
    private long duration;

    public RecordingWatchedStatEvent(String recordingId, Integer regionId, String deviceUid, String profileUid) {
        super(3, regionId, deviceUid, profileUid);
        this.recordingId = recordingId;
        this.startTime = DateUtils3.currentTimeMillis();
        this.duration = 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("eventId", this.eventType);
            result.put("regionId", this.regionId);
            result.put("deviceUid", this.deviceUid);
            result.put("profileUid", this.profileUid);
            result.put("ts", this.startTime);
            result.put("recordingId", this.recordingId);
            result.put("duration", this.duration);
            result.put("client", this.client);
            result.put("clientVer", this.clientVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isValid() {
        // Only duration, recording ID and start time are checked, so a null region, device or
        // profile still passes.
        return
                duration > 0
                        && recordingId != null
                        && startTime > 0;
    }

    @Override
    public String toString() {
        return String.format("RecordingWatchedStatEvent [recordingId: %s, start: %d, duration: %d]", this.recordingId, this.startTime, this.duration);
    }

    public void updateDuration() {
        // Recomputed from the original start on each call: calls at 30 s and then 45 s after the
        // start leave 45.
        this.duration = (DateUtils3.currentTimeMillis() - this.startTime) / 1000;
    }

    public String getRecordingId() {
        return recordingId;
    }
}
