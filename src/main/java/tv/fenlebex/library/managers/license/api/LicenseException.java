package tv.fenlebex.library.managers.license.api;

/**
 * The user lacks the licence a job needs.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
