package tv.fenlebex.library.managers.content.api.recording.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Timeshift window of one channel: how many minutes back from now the channel can be played.
 */
public class RecordingInfo2 implements Serializable {

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("timeshiftMinutes")
    private int timeshiftMinutes;

    public String getChannelId() {
        return channelId;
    }

    public int getTimeshiftMinutes() {
        return timeshiftMinutes;
    }
}
