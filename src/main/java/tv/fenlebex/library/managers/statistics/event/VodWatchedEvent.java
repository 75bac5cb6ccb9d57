/*
 * Statistics event timing a watched VoD item for a media id and an info id; the constructor stamps
 * the start time and stop() computes the elapsed seconds. isValid() accepts the event only once a
 * nonzero duration exists.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.DateUtils3;

/** Media watched event
 */
public class VodWatchedEvent extends StatEvent {

    private long startTime, duration;
    private String mediaId, infoId;

    public VodWatchedEvent(Integer regionId, String deviceUid, String profileUid, String mediaId,
                           String infoId) {

        super(2, regionId, deviceUid, profileUid);
        this.mediaId = mediaId;
        // infoId is only written to the JSON and takes no part in validation, so it may be null.
        this.infoId = infoId;
        this.startTime = DateUtils3.currentTimeMillis();
        this.duration = 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("eventId", eventType);
            obj.put("regionId", regionId);
            obj.put("deviceUid", deviceUid);
            obj.put("profileUid", profileUid);
            obj.put("ts", startTime);
            obj.put("infoUid", infoId);
            obj.put("mediaUid", mediaId);
            obj.put("duration", duration);
            obj.put("client", client);
            obj.put("clientVer", clientVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public boolean isValid() {
        // Less than one second of watching gives a duration of 0 and an invalid event.
        return duration > 0 && mediaId != null && startTime > 0;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void stop() {
        // Whole seconds by truncation, so 61500 ms elapsed gives 61; calling stop() again
        // recomputes from the same start time.
        this.duration = (DateUtils3.currentTimeMillis() - startTime) / 1000;
    }

    @Override
    public String toString() {
        return String.format("VodWatchedStatEvent " +
                        "[content: %s, start: %d, duration: %d]",
                mediaId, startTime, duration);
    }
}
