/*
 * Checked exception that carries only a message describing a DRM failure.
 */
package tv.fenlebex.library.managers.media.impl.player.drm.exceptions;

public class DRMException extends Exception {

    public DRMException(String message) {
        super(message);
    }
}
