/*
 * Payload for PLAYER_ERROR and PIP_PLAYER_ERROR wrapping the Throwable behind a playback failure;
 * toString prints its message, or NULL when no throwable was given.
 */
package tv.fenlebex.library.managers.events;

public class PlayerErrorEvent extends Event {
    private String description;
    private Throwable throwable;

    public Throwable getThrowable() {
        return throwable;
    }

    public PlayerErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return String.format("PlayerErrorEvent [description: %s, throwable: %s]", description, throwable != null ? throwable.getMessage() : "NULL");
    }
}
