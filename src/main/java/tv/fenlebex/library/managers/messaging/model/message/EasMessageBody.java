package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.messages.DateUtils3;

/**
 * Message body for messages of EAS type.
 *
 */
public class EasMessageBody implements Serializable
{
    /**
     * Alert type of current event, constants defined as enums.
     */
    @SerializedName("alertEventType") private AlertEventType alertEventType = AlertEventType.UNKNOWN;

    /**
     * Message description.
     */
    @SerializedName("description") private String description;

    /**
     * Alert id.
     */
    @SerializedName("alertId") private long alertId;

    /**
     * Alert start time.
     */
    @SerializedName("alertStartTime") private long alertStartTime;

    /**
     * Alert end time.
     */
    @SerializedName("alertEndTime") private long alertEndTime;

    /**
     * Optional aggregate of streams, depending on alert type.
     */
    @SerializedName("streams") private ArrayList<Object> streams;

    /**
     * Brief constructor.
     */
    public EasMessageBody()
    {
        // Default object constructor
    }

    /**
     * Returns alert id.
     *
     * @return alert id
     */
    public long getAlertId()
    {
        return alertId;
    }

    /**
     * Returns alert end date as unix timestamp in millis.
     *
     * @return alert end date as unix timestamp in millis.
     */
    public long getEndTime()
    {
        // The field holds seconds and is returned in millis, e.g. 1700000000 becomes
        // 1700000000000. Zero stays zero, which isActive treats as no end time.
        return (alertEndTime * 1000);
    }

    /**
     * Returns alert start date as unix timestamp in millis.
     *
     * @return alert start date as unix timestamp in millis.
     */
    public long getStartTime()
    {
        // Seconds become millis here too. Zero means no start time in isActive.
        return (alertStartTime * 1000);
    }

    /**
     * Returns alert text description.
     *
     * @return alert text description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Use this method to determine if this alert is active at the moment.
     *
     * @return true if this alert is active now and false if not
     */
    public boolean isActive()
    {
        // The checks run in order: live alerts first, then missing start, then missing end. Only a
        // STATIC alert with both times is checked against the clock.
        boolean active = false;

        // Always return true for START_LIVE and STOP_LIVE alerts
        if(getAlertEventType() == AlertEventType.START_LIVE || getAlertEventType() == AlertEventType.STOP_LIVE)
        {
            active = true;
        }
        // If start time does not exist, always return true
        else if(getStartTime() == 0)
        {
            active = true;
        }
        // If end time does not exist, always return true
        else if(getEndTime() == 0)
        {
            active = true;
        }
        // If both start and end date is presented, than check if date now is in that time range
        else
        {
            long now = DateUtils3.currentTimeMillis();

            // One second of slack applies on each side. For example, with a start of 10000 ms, a
            // check at 9500 ms still counts as active.
            if((getStartTime() - 1000) <= now && now <= (getEndTime() + 1000))
            {
                active = true;
            }
        }

        return active;
    }

    /**
     * Returns time until end of this alert event.
     *
     * @return time until end of this alert event
     */
    public long getTimeUntilEnd()
    {
        long now = DateUtils3.currentTimeMillis();
        long dif = getEndTime() - now;

        // The result is clamped to 0 once the end has passed, so it is never negative.
        return (dif < 0 ? 0 : dif);
    }

    /**
     * Returns time until the start of this alert event.
     *
     * @return time until the start of this alert event
     */
    public long getTimeUntilStart()
    {
        long now = DateUtils3.currentTimeMillis();
        long dif = getStartTime() - now;

        // The result is clamped to 0 once the start has passed. MessagingClient schedules a timer
        // only when this is above 0.
        return (dif < 0 ? 0 : dif);
    }

    /**
     * Returns AlertEventType value as enum.
     *
     * @return AlertEventType value as enum
     */
    public AlertEventType getAlertEventType()
    {
        return alertEventType;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US,"EasMessageBody [id: %d, type: %s, start: %s, end: %s, text: %s, streams: %s, active now: %b]", alertId, getAlertEventType(), new Date(getStartTime()), new Date(getEndTime()), description, streams != null ? streams.toString() : "null", isActive());
    }

    /**
     * Enum for AlertEventType Event.
     */
    public enum AlertEventType
    {
        /**
         * Start live synchronization.
         */
        @SerializedName("START LIVE") START_LIVE,

        /**
         * Stop live synchronization.
         */
        @SerializedName("STOP LIVE") STOP_LIVE,

        /**
         * Show static alert - contains start and end part.
         */
        @SerializedName("STATIC") STATIC,

        /**
         * Unknown for parsing errors.
         */
        UNKNOWN
    }
}
