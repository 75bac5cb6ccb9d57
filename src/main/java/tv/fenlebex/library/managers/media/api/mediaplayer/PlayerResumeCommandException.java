package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * There is no suspended session to resume.
 */
public class PlayerResumeCommandException extends Exception {

    public PlayerResumeCommandException(String message) {
        super(message);
    }
}
