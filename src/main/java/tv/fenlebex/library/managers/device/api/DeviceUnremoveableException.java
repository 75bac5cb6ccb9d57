/*
 * Checked exception with a caller-supplied message and no cause.
 */
package tv.fenlebex.library.managers.device.api;

public class DeviceUnremoveableException extends Exception {

    public DeviceUnremoveableException(String message) {
        super(message);
    }
}
