/*
 * Checked exception carrying only a caller-supplied message about date or time.
 */
package tv.fenlebex.library.managers.user.api;

public class DateTimeException extends Exception {

    public DateTimeException(String message) {
        super(message);
    }
}
