/*
 * Snapshot event naming the live channel that is currently set, rebuilt by the manager at each
 * enabled flush rather than timed like the watch events. toJson writes only the shared identifiers
 * plus the channel UID and type, with no timestamp or duration.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.managers.content.api.channel.ChannelType2;

/**
 * Event class for CurrentlyWatchedLiveTV statistics event
 */
public class CurrentlyWatchedLiveTvStatEvent extends StatEvent {

    private String channelUid;
    private String channelType;

    public CurrentlyWatchedLiveTvStatEvent(int regionId, String deviceUid, String profileUid, String channelUid, ChannelType2 channelType) {
        super(101, regionId, deviceUid, profileUid);
        this.channelUid = channelUid;
        // The type is turned into text here, so a null channel type throws during construction
        // rather than at serialisation.
        this.channelType = channelType.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("eventId", this.eventType);
            result.put("regionId", this.regionId);
            result.put("deviceUid", this.deviceUid);
            result.put("profileUid", this.profileUid);
            result.put("channelUid", this.channelUid);
            result.put("channelType", this.channelType);
            result.put("client", this.client);
            result.put("clientVer", this.clientVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isValid() {
        // No field is checked, so the flush loop keeps every event of this kind.
        return true;
    }

    @Override
    public String toString() {
        return String.format("CurrentlyWatchedLiveTvStatEvent [chUid: %s]", this.channelUid);
    }
}
