/*
 * Times one live TV channel viewing. Construction stamps the start time and stores the channel UID
 * and the type as text, updateDuration turns elapsed time into whole seconds, and toJson
 * serialises the event with the start as ts. The manager reads getStartTime to apply a minimum
 * watch time on a channel switch. It must call updateDuration before queuing, because isValid
 * demands a positive duration.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.messages.DateUtils3;

/**
 * Event class for LiveTVWatched statistics event
 */
public class LiveTvWatchedStatEvent extends StatEvent {

    private long startTime;
    private long duration;
    private String channelUid;
    private String channelType;

    public LiveTvWatchedStatEvent(Integer regionId, String deviceUid, String profileUid, String channelUid, ChannelType2 channelType) {
        super(1, regionId, deviceUid, profileUid);
        this.channelUid = channelUid;
        this.channelType = channelType.toString();
        this.startTime = DateUtils3.currentTimeMillis();
        this.duration = 0;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public void updateDuration() {
        // Whole seconds by integer division: 4,999 ms elapsed gives 4, and under 1,000 ms gives 0,
        // so the event is later skipped.
        this.duration = (DateUtils3.currentTimeMillis() - this.startTime) / 1000;
    }

    public long getStartTime() {
        return startTime;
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
            result.put("channelUid", this.channelUid);
            result.put("duration", this.duration);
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
        // Stricter than the recording and catchup events, because the shared identifiers must also
        // be present.
        return regionId != null
                && deviceUid != null
                && profileUid != null
                && duration > 0
                && channelUid != null
                && startTime > 0;
    }

    @Override
    public String toString() {
        return String.format("LiveTVWatchedStatEvent [channelUid: %s, start: %d, duration: %d]", this.channelUid, this.startTime, this.duration);
    }
}
