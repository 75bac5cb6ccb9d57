/*
 * Points the theme package location at the middleware's theme files and checks that a profile
 * theme load replaces bundled values with downloaded ones, both on a first load and on a repeat
 * load. The @After method blanks the location before closing the session, so the next test starts
 * without it.
 */
package tv.fenlebex.library.managers.image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.theme.api.ThemeProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThemeManagerTest {

    private Core.Session session;

    @After
    public void stop() throws Exception {
        ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", "");
        session.close();
    }

    @Test
    public void theDownloadedThemeReplacesTheBundledValues() throws Exception {
        session = Core.login();
        String middleware = session.middleware.base();
        ThemeProvider theme = ThemeManager.getInstance();
        // The location has to be in place before loadProfileTheme is called, since the load is
        // what reads it.
        ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", middleware + "/files/theme");

        // Core.background runs the load away from the test thread and hands back the boolean that
        // loadProfileTheme returns.
        assertTrue(Core.background(() -> theme.loadProfileTheme(null)));
        assertEquals("3", theme.get("epg-orientation", String.class));
        assertEquals("fonts/roboto-bold.ttf", theme.getFontPath(ThemeFontKey.BOLD));

        // A second load must still succeed and keep the downloaded value, not fall back to the
        // bundled one.
        assertTrue(Core.background(() -> theme.loadProfileTheme(null)));
        assertEquals("3", theme.get("epg-orientation", String.class));
    }
}
