/*
 * Checked exception with a fixed message; its constructor takes no arguments or details.
 */
package tv.fenlebex.library.managers.user.api;

public class DeviceAlreadyConnectedToDifferentSubscriberException extends Exception {

    public DeviceAlreadyConnectedToDifferentSubscriberException() {
        super("Device is already connected to a different subscriber");
    }
}
