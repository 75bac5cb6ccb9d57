/*
 * Keeps one recording's fields in final fields set once by the constructor. The getters return the
 * stored values, except getStartTime and getShowPlayIcon, which derive a Date from timeMillis and
 * the inverse of locked.
 */
package tv.fenlebex.android.mycontent.module.lib.model;

import java.util.Date;

/**
 * One recording as the My Content screens show it: a row of the details list.
 */
public class Recording {
    private final String recordingId;
    private final Date date;
    private final long timeMillis;
    private final long duration;
    private final String channelName;
    private final String title;
    private final boolean locked;

    /**
     * No argument is checked, so a null date, channel name or title is stored as it is.
     */
    public Recording(String recordingId, Date date, long timeMillis, long duration, String channelName,
                     String title, boolean locked) {
        this.recordingId = recordingId;
        this.date = date;
        this.timeMillis = timeMillis;
        this.duration = duration;
        this.channelName = channelName;
        this.title = title;
        this.locked = locked;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public Date getDate() {
        return date;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Builds a new Date from timeMillis on each call, unlike getDate, which returns the stored
     * Date object itself.
     */
    public Date getStartTime() {
        return new Date(timeMillis);
    }

    public long getDuration() {
        return duration;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * A parental-locked recording shows no play icon.
     */
    public boolean getShowPlayIcon() {
        return !locked;
    }
}
