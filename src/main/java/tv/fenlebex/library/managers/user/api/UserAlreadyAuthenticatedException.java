/*
 * Checked exception carrying only a caller-supplied message, when a user is already authenticated.
 */
package tv.fenlebex.library.managers.user.api;

public class UserAlreadyAuthenticatedException extends Exception {

    public UserAlreadyAuthenticatedException(String message) {
        super(message);
    }
}
