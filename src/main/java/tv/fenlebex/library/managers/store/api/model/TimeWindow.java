/*
 * A from/to span in epoch milliseconds, compared against System.currentTimeMillis. isActive counts
 * from five minutes before start up to end inclusive, and isUpcoming covers the time before that
 * lead.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TimeWindow implements Serializable {

    @SerializedName(value = "from")
    private long start;

    @SerializedName(value = "to")
    private long end;

    public TimeWindow() {
    }

    public TimeWindow(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean isActive() {
        long now = System.currentTimeMillis();
        // Example: start at 10:00 and now at 9:56 counts as active because of the 300000 ms lead.
        return start - 5 * 60 * 1000 <= now && now <= end;
    }

    public boolean isUpcoming() {
        long now = System.currentTimeMillis();
        // Example: start at 10:00 and now at 9:54 is upcoming; a window whose end precedes that
        // lead can be neither.
        return now < start - 5 * 60 * 1000 && now < end;
    }

    public long getEndTime() {
        return end;
    }
}
