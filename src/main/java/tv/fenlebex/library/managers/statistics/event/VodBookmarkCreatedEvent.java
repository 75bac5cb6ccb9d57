/*
 * Statistics event recording that a VoD bookmark was created for a media id, stamped with the time
 * the event object was created.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.DateUtils3;

/** Bookmark created event for VoD
 */
public class VodBookmarkCreatedEvent extends StatEvent {

    private long startTime;
    private String mediaId;

    public VodBookmarkCreatedEvent(Integer regionId, String deviceUid, String profileUid, String mediaId) {
        super(7, regionId, deviceUid, profileUid);
        this.mediaId = mediaId;
        this.startTime = DateUtils3.currentTimeMillis();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("eventId", eventType);
            obj.put("regionId", regionId);
            obj.put("deviceUid", deviceUid);
            obj.put("profileUid", profileUid);
            // ts is the construction time; the class has no stop step, so no duration is sent.
            obj.put("ts", startTime);
            obj.put("mediaUid", mediaId);
            obj.put("client", client);
            obj.put("clientVer", clientVersion);

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public boolean isValid() {
        // Only the media id is checked, so any event built with a non-null id is valid at once.
        return mediaId != null ;
    }

    @Override
    public String toString() {
        return String.format("VodBookmarkCreatedStatisticEvent " +
                        "[content: %s, start: %d]",
                mediaId, startTime);
    }
}
