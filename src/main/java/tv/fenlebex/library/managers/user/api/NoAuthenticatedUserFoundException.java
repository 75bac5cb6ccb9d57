/*
 * Checked exception carrying only a caller-supplied message, when no authenticated user exists.
 */
package tv.fenlebex.library.managers.user.api;

public class NoAuthenticatedUserFoundException extends Exception {

    public NoAuthenticatedUserFoundException(String message) {
        super(message);
    }
}
