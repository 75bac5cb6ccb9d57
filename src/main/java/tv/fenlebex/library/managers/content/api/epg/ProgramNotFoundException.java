/*
 * Checked exception with a message and no cause or extra fields.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ProgramNotFoundException extends Exception {

    public ProgramNotFoundException(String message) {
        super(message);
    }
}
