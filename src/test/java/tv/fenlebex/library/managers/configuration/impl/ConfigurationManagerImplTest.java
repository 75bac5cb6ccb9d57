/*
 * Checks ConfigurationManagerImpl. Bundled values come back typed: a list of languages and a URL
 * path with placeholders. A put is written through at once to PersistentStorage under
 * "configurationManager.data". Logging in leads to a CONFIGURATION_REFRESHED event, after which
 * the manager holds a "region.ID" key.
 */
package tv.fenlebex.library.managers.configuration.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.storage.impl.PersistentStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationManagerImplTest {

    @Test
    public void bundledValuesAndPathsAreTypedAndPutIsPersisted() throws Exception {
        Core.start();
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        assertEquals(Arrays.asList("en", "fa"), config.get("local.AVAILABLE_LANGUAGES", java.util.List.class));
        assertEquals("/restapi/rest/{regionId}/{userId}/access/features", config.get("local.USER_LICENSES_URL", String.class));

        // The bundled path is kept here so that it can be put back before the assert runs, and
        // later tests still see it even if the assert fails.
        String path = config.get("local.LOCALIZATION_URL", String.class);
        config.put("local.LOCALIZATION_URL", "/translations");
        // Loading between the put and the restore shows that the put itself saved the
        // configuration. The stored object comes back as a ConfigurationApi.
        ConfigurationApi saved = (ConfigurationApi) PersistentStorage.getInstance().loadObject("configurationManager.data");
        config.put("local.LOCALIZATION_URL", path);
        assertEquals("/translations", saved.get("local.LOCALIZATION_URL", String.class));
    }

    @Test
    public void loginRefreshesTheConfigurationFromTheMiddleware() throws Exception {
        Core.Recorder epg = new Core.Recorder();
        // The recorder is registered before login so the refresh cannot be missed. As in
        // EventBusTest, true asks for delivery on the main looper.
        EventBus.getInstance().register(epg, true, ManagerEvent.CONFIGURATION_REFRESHED);

        Core.Session session = Core.login();

        // The refresh arrives after login returns, so the test polls until the recorder has seen
        // it before checking the key.
        Core.waitFor(() -> epg.events.contains(ManagerEvent.CONFIGURATION_REFRESHED));
        assertTrue(ConfigurationManagerImpl.getInstance().containsKey("region.ID"));
        // The session is closed only on success; a failed wait or assert leaves it open.
        session.close();
    }
}
