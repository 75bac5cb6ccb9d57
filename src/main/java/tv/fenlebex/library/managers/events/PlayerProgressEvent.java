/*
 * Immutable carrier of the player's playback position for the event bus. All five values are fixed
 * in the constructor and are boxed or strings, so each may be null because nothing checks them;
 * toString prints all of them but startTime.
 */
package tv.fenlebex.library.managers.events;

/**
 * Playback position of the player (PLAYER_PROGRESS_CHANGED, PIP_PLAYER_PROGRESS_CHANGED).
 */
public class PlayerProgressEvent extends Event {
    /**
     * The unit is not fixed here: MediaPlayerManager.updateProgress fills this field and
     * bufferTime with whole seconds, and startTime with the duration in seconds.
     */
    private final Long progressMillis;
    private final Long bufferTime;
    private final Long startTime;
    private final String start;
    private final String end;

    public PlayerProgressEvent(Long progressMillis, Long bufferTime, Long startTime, String start, String end) {
        this.progressMillis = progressMillis;
        this.bufferTime = bufferTime;
        this.startTime = startTime;
        this.start = start;
        this.end = end;
    }

    public Long getProgressMillis() {
        return progressMillis;
    }

    public Long getBufferTime() {
        return bufferTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return String.format("PlayerProgressEvent [progressMillis: %s, bufferTime: %s, start: %s, end: %s]", progressMillis, bufferTime, start, end);
    }
}
