/*
 * Checked exception with only a message, passed straight to Exception's constructor.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class InstantRecordingAlreadyInProgressException extends Exception {

    public InstantRecordingAlreadyInProgressException(String message) {
        super(message);
    }
}
