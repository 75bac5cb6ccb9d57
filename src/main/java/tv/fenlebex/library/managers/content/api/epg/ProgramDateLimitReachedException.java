/*
 * Checked exception holding only the message its constructor is given.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ProgramDateLimitReachedException extends Exception {

    public ProgramDateLimitReachedException(String message) {
        super(message);
    }
}
