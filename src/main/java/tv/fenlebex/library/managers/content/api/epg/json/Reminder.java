/*
 * Holds one reminder, filled by Gson from idProgram, idChannel, start and activationTime or built
 * by the constructor, and reports whether it has come due against DateUtils3.currentTimeMillis().
 */
package tv.fenlebex.library.managers.content.api.epg.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import tv.fenlebex.library.messages.DateUtils3;

public class Reminder implements Serializable {
    public Reminder(String programId, String channelId, long start, long activationTime) {
        this.programId = programId;
        this.channelId = channelId;
        this.startTime = start;
        this.activationTime = activationTime;
    }

    @SerializedName("idProgram")
    private String programId;

    @SerializedName("idChannel")
    private String channelId;

    @SerializedName("start")
    private long startTime;

    @SerializedName("activationTime")
    private long activationTime;

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isActivated() {
        // activationTime is integer-divided by 3, turned into milliseconds and added to the start.
        // Start 10,000 with activationTime 300 gives 10,000 + 100,000 = 110,000, and the reminder
        // counts as activated once the current time is past that.
        return startTime + ((activationTime / 3) * 1000) < DateUtils3.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Prints activationTime raw under the label offset, without the conversion isActivated
        // applies.
        return String.format("Reminder [program: %s, channel: %s, start: %s, offset: %d]", programId, channelId, new Date(startTime), activationTime);
    }
}
