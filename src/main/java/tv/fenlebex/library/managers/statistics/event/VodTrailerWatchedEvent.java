/*
 * Statistics event timing how long a VoD trailer played: the constructor records the start time
 * and stop() turns the elapsed time into whole seconds. Until stop() has run, duration is 0 and
 * isValid() rejects the event.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.DateUtils3;

/** Trailer watched event
 */
public class VodTrailerWatchedEvent extends StatEvent {

    private long startTime, duration;
    private String mediaId;

    public String getMediaId() {
        return this.mediaId;
    }

    public VodTrailerWatchedEvent(Integer regionId, String deviceUid, String profileUid, String mediaId) {
        super(14, regionId, deviceUid, profileUid);
        this.mediaId = mediaId;
        this.startTime = DateUtils3.currentTimeMillis();
        this.duration = 0;
    }

    public void stop() {
        // Integer division truncates: 1999 ms gives 1 second, while anything under 1000 ms gives 0
        // and leaves the event invalid.
        this.duration = (DateUtils3.currentTimeMillis() - startTime) / 1000;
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
            obj.put("mediaUid", mediaId);
            // Sent in seconds, as computed by stop().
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
        // Needs stop() after at least one second, a media id and a positive start time.
        return duration > 0 && mediaId != null && startTime > 0;
    }

    @Override
    public String toString() {
        return String.format("VodTrailerWatchedStatEvent " +
                        "[content: %s, start: %d, duration: %d]",
                mediaId, startTime, duration);
    }

}
