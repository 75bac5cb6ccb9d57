package tv.fenlebex.library.managers.license.impl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.middleware.Middleware;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.messages.CacheKey;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseManagerTest {

    private Middleware middleware;

    @After
    public void stop() {
        middleware.stop();
    }

    @Test
    public void theMiddlewareRefusesTheFeatureLicences() throws Exception {
        middleware = Middleware.start(0);
        Core.login(middleware.base());
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_LICENSES);

        assertFalse(Core.background(() -> LicenseManager.getInstance().hasLicense(LicenseType.VOD)));
        assertFalse(Core.background(() -> LicenseManager.getInstance().hasLicense(LicenseType.USERSTATISTICS)));
    }
}
