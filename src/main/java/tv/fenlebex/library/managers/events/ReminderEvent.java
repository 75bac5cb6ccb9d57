/*
 * Immutable payload of a reminder change that identifies the programme and its channel by string
 * id; adding and removing use the same shape, so the event type it is dispatched under tells which
 * happened.
 */
package tv.fenlebex.library.managers.events;

/**
 * A reminder for a programme was added or removed (REMINDER_ADDED, REMINDER_REMOVED).
 */
public class ReminderEvent extends Event {
    private final String programId;
    private final String channelId;

    public ReminderEvent(String programId, String channelId) {
        this.programId = programId;
        this.channelId = channelId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return String.format("ReminderEvent [programId: %s, channelId: %s]", programId, channelId);
    }
}
