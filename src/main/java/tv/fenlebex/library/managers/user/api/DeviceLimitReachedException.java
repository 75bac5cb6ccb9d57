/*
 * Checked exception with a fixed message and no other data.
 */
package tv.fenlebex.library.managers.user.api;

public class DeviceLimitReachedException extends Exception {

    public DeviceLimitReachedException() {
        super("Device limit reached");
    }
}
