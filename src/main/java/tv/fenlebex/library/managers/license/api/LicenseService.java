/*
 * Checks whether the user holds one licence or every licence in a list; both checks can fail on
 * REST errors, when no user is logged in, or on a bad argument.
 */
package tv.fenlebex.library.managers.license.api;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface LicenseService {

    boolean hasLicenses(List<LicenseType> licenses) throws IllegalArgumentException, RestApiException, NoUserLoggedInException;

    boolean hasLicense(LicenseType license) throws IllegalArgumentException, RestApiException, NoUserLoggedInException;
}
