/*
 * Starts the app through AppConfigurator, waits for the MANAGERS_INITIALIZED event and then checks
 * that configuration and theme values are readable. The recorder is registered before configure is
 * called, so an event dispatched during start-up is not lost.
 */
package tv.fenlebex.library.managers.initialization.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.AppConfigurator;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.image.ThemeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InitializationManagerTest {

    @Test
    public void appStartCreatesTheManagersAndReportsThemReady() throws Exception {
        Core.Recorder splash = new Core.Recorder();
        // Registration has to come before configure below, because the event may be dispatched
        // while configure is still running.
        EventBus.getInstance().register(splash, true, ManagerEvent.MANAGERS_INITIALIZED);

        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        // Configuration values are read only once the event is seen, since managers are not known
        // to be ready before then.
        Core.waitFor(() -> splash.events.contains(ManagerEvent.MANAGERS_INITIALIZED));

        assertTrue(InitializationManager.isInitialized());
        // A configuration value comes back typed: get with Integer.class returns an Integer, here
        // 60.
        assertEquals(Integer.valueOf(60), ConfigurationManagerImpl.getInstance().get("core.statistics.INTERVAL", Integer.class));
        assertEquals("roboto", ThemeManager.getInstance().get("font-family", String.class));
    }
}
