/*
 * Answers whether the logged-in user holds the given licenses, using a per-profile map of license
 * flags that is cached with the middleware's max age. hasLicense wraps its single argument in a
 * list and passes it to hasLicenses. hasLicenses gets the map through loadLicenses and requires
 * every requested type to be present and true, and VOD is also gated by a theme value.
 */
package tv.fenlebex.library.managers.license.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.license.impl.response.LicenseResponse;
import tv.fenlebex.library.managers.license.api.LicenseService;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.Logger;

/** Singleton for getting License status of user using fenlebex middleware.
 * @see LicenseService
 */
public class LicenseManager implements LicenseService {

	private static final String TAG = LicenseManager.class.getSimpleName();
    private static LicenseManager instance;
    private LicenseManager() {}

    /** Get the singleton instance of the LicenseManager */
    public static LicenseService getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null)
            instance = new LicenseManager();

        return instance;
    }

    /**
     * Get the user licenses map, either from cache or from middleware.
     * Exposed method is not synchronized
     *
     * @return the dictionary of {@link tv.fenlebex.library.managers.license.api.LicenseType}
     * with relative true o false value.
     */
    private synchronized Map<LicenseType, Boolean> loadLicenses() throws NoUserLoggedInException, RestApiException {
        // Each load is keyed by the logged-in user's profile id, so a different profile reads a
        // different cache entry.
        UserProfile user = UserManager.getInstance().getLoggedInUser();

        // Retrieve licenses from cache
        Map<LicenseType, Boolean> licenseMap = CacheManagerImpl.getInstance().get(CacheKey.USER_LICENSES, String.valueOf(user.getProfileId()), Map.class);

        // On a cache miss the map is fetched, cached with the response's max age, and
        // LICENSE_REFRESHED is dispatched; a cache hit returns without any event.
        if (licenseMap == null) {

            // Load licenses from Middleware
            RestResponse r = OkHttpRestApi.getInstance().getMappedObject(LicenseResponse.class, buildLicensesUrl(user), null);
            licenseMap = (Map<LicenseType, Boolean>) r.getData();

            // Save licences in cache
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.USER_LICENSES, String.valueOf(user.getProfileId()), licenseMap, r.getMaxAge());

            // Throw notification event
            EventBus.getInstance().dispatch(ManagerEvent.LICENSE_REFRESHED);
        }

        // Returns licence map
        return licenseMap;
    }

    @Override
    public boolean hasLicenses(List<LicenseType> licenses) throws IllegalArgumentException, RestApiException, NoUserLoggedInException {
        // Null or empty input is rejected before any user lookup or network call.
        if (licenses == null || licenses.isEmpty()) {
            throw new IllegalArgumentException("License service argument is null or empty.");
        }

        Map<LicenseType, Boolean> licenseMap = loadLicenses();

        for (LicenseType type : licenses) {
            // A type absent from the map counts as not licensed, so one missing type makes the
            // whole answer false.
            if (!licenseMap.containsKey(type))
                return false;

            // VOD has no break and falls through to the default check, so it must pass both the
            // theme gate and the map flag.
            switch (type) {
                case VOD:
                    boolean modalTabVideo = true;
                    try {
                        String tabVideoTheme = ThemeManager.getInstance().get("tab-video", String.class);
                        // A tab-video value of 0 hides VOD and 1 allows it; a null or non-numeric
                        // value makes parseInt throw NumberFormatException, which is an
                        // IllegalArgumentException, so the gate stays true.
                        modalTabVideo = (Integer.parseInt(tabVideoTheme) != 0);
                    } catch(IllegalArgumentException e) {
                        Logger.warn(TAG, "Cannot find TAB_VIDEO value within");
                    }

                    boolean hasLicense = modalTabVideo && licenseMap.get(type);
                    if (!hasLicense)
                        return false;
                // A null or false flag fails the check.
                default:
                    // Check if the user has license for specified service
                    if (licenseMap.get(type) == null || !licenseMap.get(type))
                        return false;
            }
        }

        // Reached only when every requested type has passed.
        return true;
    }

    @Override
    public boolean hasLicense(LicenseType license) throws IllegalArgumentException, RestApiException, NoUserLoggedInException {
        if (license == null) {
            throw new IllegalArgumentException("License service argument is null or empty.");
        }

        // A single-item list sends the one license through the same checks as hasLicenses.
        List<LicenseType> licenses = new ArrayList<LicenseType>();
        licenses.add(license);
        return hasLicenses(licenses);
    }

    private String buildLicensesUrl(UserProfile user) {
        ConfigurationApi conf = ConfigurationManagerImpl.getInstance();

        String licensesUrl = (String) conf.get("local.MIDDLEWARE_ADDRESS", String.class)
                       + (String) conf.get("local.USER_LICENSES_URL", String.class);

        // The configured path may hold {regionId} and {userId} placeholders; with region 3 and
        // profile 42, every occurrence becomes 3 and 42 in the path appended to the middleware
        // address.
        return licensesUrl.replace("{regionId}", String.valueOf(user.getRegionId())).replace("{userId}",
                String.valueOf(user.getProfileId()));
    }
}
