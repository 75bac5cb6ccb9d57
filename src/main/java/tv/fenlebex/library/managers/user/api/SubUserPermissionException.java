/*
 * Checked exception carrying only a caller-supplied message about sub-user permissions.
 */
package tv.fenlebex.library.managers.user.api;

public class SubUserPermissionException extends Exception {

    public SubUserPermissionException(String message) {
        super(message);
    }
}
