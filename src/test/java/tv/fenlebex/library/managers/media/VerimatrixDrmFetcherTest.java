/*
 * Builds the DRM grant URL from two configuration settings and the logged-in user's ids. It then
 * asks VerimatrixDrmFetcher for a grant twice: once with the "VMX_OTT" type, which must succeed,
 * and once with "PLAYREADY", which must throw DRMException. Requests run via LoggedInApp.offMain
 * after login.
 */
package tv.fenlebex.library.managers.media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.media.api.json.DrmVerimatrix;
import tv.fenlebex.library.managers.media.impl.player.drm.VerimatrixDrmFetcher;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** DRM: the Verimatrix grant of this device, from the DRM grant URL of the configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerimatrixDrmFetcherTest {

    @Test
    public void grantsVerimatrixForThisDevice() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        LoggedInApp.offMain(() -> {
            check(app);
            return null;
        });
    }

    private void check(LoggedInApp app) throws Exception {
        // The middleware address is joined to the grant URL template, then {regionId} gets the
        // user's region id, {userId} the profile id (not a separate user id) and {deviceUid} this
        // device's uid.
        String url = (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class)
                + ConfigurationManagerImpl.getInstance().get("local.REQUEST_DRM_GRANT_URL", String.class))
                .replace("{regionId}", String.valueOf(app.user.getRegionId()))
                .replace("{userId}", String.valueOf(app.user.getProfileId()))
                .replace("{deviceUid}", DeviceManagerImpl.getInstance().getDeviceUid());

        // A colon-separated hardware address is passed with the "VMX_OTT" type, and the grant's
        // company name must match what the middleware serves.
        DrmVerimatrix grant = VerimatrixDrmFetcher.fetchVerimatrixDrmData(url, "00:11:22:33:44:55", "VMX_OTT");
        assertEquals("Loopback DRM", grant.getCompanyName());
        // The empty catch is the passing path: fail runs only if the second fetch returns instead
        // of throwing DRMException.
        try {
            VerimatrixDrmFetcher.fetchVerimatrixDrmData(url, "001122334455", "PLAYREADY");
            fail("a DRM the middleware has disabled grants nothing");
        } catch (DRMException expected) {
        }
    }
}
