/*
 * Checked exception carrying a message and no cause at all.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingNotAllowedException extends Exception {

    public RecordingNotAllowedException(String message) {
        super(message);
    }
}
