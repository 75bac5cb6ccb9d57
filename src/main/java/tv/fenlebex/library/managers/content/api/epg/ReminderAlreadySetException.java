/*
 * Checked exception; its single constructor takes only a message.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ReminderAlreadySetException extends Exception {

    public ReminderAlreadySetException(String message) {
        super(message);
    }
}
