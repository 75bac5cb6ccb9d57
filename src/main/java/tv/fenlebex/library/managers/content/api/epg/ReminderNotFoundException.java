/*
 * Checked exception; the caller supplies the whole message text.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ReminderNotFoundException extends Exception {

    public ReminderNotFoundException(String message) {
        super(message);
    }
}
