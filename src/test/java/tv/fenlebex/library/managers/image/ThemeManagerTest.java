package tv.fenlebex.library.managers.image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.middleware.Middleware;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.theme.api.ThemeProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThemeManagerTest {

    private Middleware middleware;

    @After
    public void stop() {
        ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", "");
        middleware.stop();
    }

    @Test
    public void theDownloadedThemeReplacesTheBundledValues() throws Exception {
        middleware = Middleware.start(0);
        Core.start();
        ThemeProvider theme = ThemeManager.getInstance();
        ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", middleware.base() + "/files/theme");

        assertTrue(Core.background(() -> theme.loadProfileTheme(null)));
        assertEquals("3", theme.get("epg-orientation", String.class));
        assertEquals("fonts/roboto-bold.ttf", theme.getFontPath(ThemeFontKey.BOLD));

        assertTrue(Core.background(() -> theme.loadProfileTheme(null)));
        assertEquals("3", theme.get("epg-orientation", String.class));
    }
}
