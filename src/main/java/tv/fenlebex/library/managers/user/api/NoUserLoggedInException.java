/*
 * Checked exception carrying only a caller-supplied message, when no user is logged in.
 */
package tv.fenlebex.library.managers.user.api;

public class NoUserLoggedInException extends Exception {

    public NoUserLoggedInException(String message) {
        super(message);
    }
}
