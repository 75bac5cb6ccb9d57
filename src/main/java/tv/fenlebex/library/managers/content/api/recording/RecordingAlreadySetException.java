/*
 * Checked exception; its one constructor takes only a message.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingAlreadySetException extends Exception {

    public RecordingAlreadySetException(String message) {
        super(message);
    }
}
