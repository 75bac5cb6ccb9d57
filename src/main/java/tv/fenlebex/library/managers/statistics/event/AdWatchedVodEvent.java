/*
 * Statistics event recording that an advertisement was shown during VoD, with the ad id and the
 * time the event object was created.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.DateUtils3;

/** Advertise watched event for VoD
 */
public class AdWatchedVodEvent extends StatEvent {

    private long adId = 0, startTime = 0;

    public AdWatchedVodEvent(Integer regionId, String deviceUid, String profileUid, long adId) {
        super(18, regionId, deviceUid, profileUid);
        this.adId = adId;
        // The ts value in the JSON is this construction time.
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
            obj.put("ts", startTime);
            obj.put("adUid", adId);
            obj.put("client", client);
            obj.put("clientVer", clientVersion);

        } catch (JSONException e) {
            // A JSONException is only printed, so the returned object may lack the fields from the
            // failing put onward.
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public boolean isValid() {
        // Valid only for a positive ad id; the default of 0 is rejected.
        return adId > 0 && startTime > 0;
    }

    @Override
    public String toString() {
        return String.format("TAWatchedOnVodStatisticEvent " +
                        "[advertisementId: %d, start: %d]",
                adId, startTime);
    }

}
