/*
 * Checked exception with a fixed message and no other data.
 */
package tv.fenlebex.library.managers.user.api;

public class GeoBlockingException extends Exception {

    public GeoBlockingException() {
        super("Service is not available in this location");
    }
}
