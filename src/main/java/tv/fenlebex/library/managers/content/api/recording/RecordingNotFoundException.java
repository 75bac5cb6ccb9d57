/*
 * Checked exception with a caller-supplied message and no extra state.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingNotFoundException extends Exception {

    public RecordingNotFoundException(String message) {
        super(message);
    }
}
