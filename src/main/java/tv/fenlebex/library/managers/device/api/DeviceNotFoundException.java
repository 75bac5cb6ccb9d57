/*
 * Checked exception carrying only the message its constructor is given.
 */
package tv.fenlebex.library.managers.device.api;

public class DeviceNotFoundException extends Exception {

    public DeviceNotFoundException(String message) {
        super(message);
    }
}
