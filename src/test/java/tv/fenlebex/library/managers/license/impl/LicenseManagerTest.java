/*
 * Checks that hasLicense answers false for two licence types when the middleware Core.login starts
 * refuses them.
 */
package tv.fenlebex.library.managers.license.impl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.messages.CacheKey;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseManagerTest {

    private Core.Session session;

    @After
    public void logout() throws Exception {
        session.close();
    }


    @Test
    public void theMiddlewareRefusesTheFeatureLicences() throws Exception {
        session = Core.login();
        // Dropping the cached USER_LICENSES group makes the manager ask the middleware again
        // instead of answering from an earlier result.
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_LICENSES);

        // Both checks run through Core.background, so the licence request is made away from the
        // test thread.
        assertFalse(Core.background(() -> LicenseManager.getInstance().hasLicense(LicenseType.VOD)));
        assertFalse(Core.background(() -> LicenseManager.getInstance().hasLicense(LicenseType.USERSTATISTICS)));
    }
}
