/*
 * Exercises LocalizationManager under the "en" qualifier: key translation, price and time
 * formatting, the event chain after a refresh, and a static lookup that works without start-up.
 * The first two tests call Core.start before using the manager; the third does not. Expected
 * strings are the English bundled texts and formats.
 */
package tv.fenlebex.library.managers.localization.impl;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en")
public class LocalizationManagerTest {

    @Test
    public void translatesFormatsAndAnnouncesALanguageChange() throws Exception {
        Core.start();
        LocalizationApi localization = LocalizationManager.getInstance();

        assertEquals("Settings", localization.translate("BEETV_MAIN_MENU_ITEM_SETTINGS"));
        // A key with no translation comes back unchanged as its own text.
        assertEquals("NO_SUCH_KEY", localization.translate("NO_SUCH_KEY"));
        // The amount is rounded to two decimals and grouped by thousands, so 1234.567 becomes
        // 1,234.57 after the currency code.
        assertEquals("EUR 1,234.57", localization.formatPrice("EUR", 1234.567));
        // With true, the text holds the minutes and the am/pm marker: 11:45 gives "45 am", and
        // 12:15 gives "15 pm" because noon counts as pm.
        assertEquals("45 am", localization.formatTime(new LocalTime(11, 45), true));
        assertEquals("15 pm", localization.formatTime(new LocalTime(12, 15), true));

        Core.Recorder menus = new Core.Recorder();
        EventBus.getInstance().register(menus, true, ManagerEvent.USER_LANGUAGE_CHANGED);
        // Dispatching LOCALIZATION_REFRESHED is expected to lead to USER_LANGUAGE_CHANGED, which
        // the recorder waits for.
        EventBus.getInstance().dispatch(ManagerEvent.LOCALIZATION_REFRESHED);
        Core.waitFor(() -> menus.events.contains(ManagerEvent.USER_LANGUAGE_CHANGED));
    }

    @Test
    public void hourAfterMidnightShowsAsTwelveOnA12HourClock() throws Exception {
        Core.start();
        // Writing "12" to TIME_12_24 switches the device to the 12-hour clock before formatting.
        android.provider.Settings.System.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "12");
        // On a 12-hour clock hour 0 shows as 12, so 0:30 gives "12".
        assertEquals("12", LocalizationManager.getInstance().formatHour(new LocalTime(0, 30)));
    }

    @Test
    public void theStaticLookupReadsTheBundledDefaultLanguage() {
        // Only the application context is passed here, and no Core.start runs before this call.
        assertEquals("OK", LocalizationManager.lookupTranslation(org.robolectric.RuntimeEnvironment.getApplication(), "BEETV_OK"));
    }
}
