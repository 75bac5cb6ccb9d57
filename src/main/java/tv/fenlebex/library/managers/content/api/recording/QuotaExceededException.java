/*
 * Checked exception that holds nothing but the caller's message.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class QuotaExceededException extends Exception {

    public QuotaExceededException(String message) {
        super(message);
    }
}
