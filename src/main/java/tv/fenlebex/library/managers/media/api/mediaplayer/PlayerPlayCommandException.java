/*
 * Checked exception for a playout that could not start; it tags the message with a Reason that
 * callers can branch on, and the second constructor also keeps the underlying cause.
 */
package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * A playout could not be started; the reason tells why.
 */
public class PlayerPlayCommandException extends Exception {

    /**
     * MediaPlayerManager throws CANNOT_FETCH_MEDIARESOURCES when the lookup fails,
     * NO_VALID_MEDIARESOURCES when nothing fits, and NO_AVAILABLE_MEDIARESOURCES_LEFT when every
     * fitting stream failed to prepare.
     */
    public enum Reason {
        NO_VALID_MEDIARESOURCES,
        NO_AVAILABLE_MEDIARESOURCES_LEFT,
        CANNOT_FETCH_MEDIARESOURCES,
        CANNOT_FETCH_TIMESHIFT_INFO,
        DVB_SIGNAL_SCRAMBLED,
        DVB_NO_SIGNAL,
        DVB_CAS_ERROR,
        GENERAL_ERROR
    }

    private final Reason reason;

    public PlayerPlayCommandException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public PlayerPlayCommandException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "PlayerPlayCommandException [reason=" + reason + ", message=" + getMessage() + "]";
    }
}
