/*
 * Checked exception carrying only a caller-supplied message about a PIN.
 */
package tv.fenlebex.library.managers.user.api;

public class InvalidAuthenticationPinException extends Exception {

    public InvalidAuthenticationPinException(String message) {
        super(message);
    }
}
