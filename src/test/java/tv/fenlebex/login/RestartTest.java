/*
 * Logs in to a saved profile against a Middleware, then starts the app a second time within the
 * same test by making four managers forget their instances. SplashActivity then builds those
 * managers anew from what the first login stored. The splash shows its startup notice, which the
 * test accepts. The test builds the download activity from the intent Flows reports and sends the
 * splash a cancelled result for it. The next intent must open MainActivity with the saved profile
 * and the middleware's theme.
 */
package tv.fenlebex.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;
import tv.fenlebex.DownloadActivity;
import tv.fenlebex.Flows;
import tv.fenlebex.SplashActivity;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.LogSender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /**
     * Started by the test itself and stopped in stop, so each test runs against a Middleware of
     * its own.
     */
    private Middleware middleware;

    @After
    public void stop() {
        // JUnit runs this after each test, whether it passed or failed, so the Middleware started
        // by the test is stopped either way.
        middleware.stop();
    }

    /**
     * Job 9: the next start of the app over the storage of a login goes straight on to main with
     * the saved profile; on its way it applies the middleware's theme, shows its notice and checks
     * for an update, whose package the signature check refuses.
     */
    @Test
    public void nextStartLogsInByItself() throws Exception {
        // "1234" logs the box in and "0000" is the chosen profile's PIN; the final checks expect
        // that profile to be Alex.
        middleware = Middleware.start(0);
        LoginScreens.enterProfilePin(LoginScreens.loginWithPin(middleware, "1234"), "0000");
        // The restart reads its configuration from storage, so the test first waits until the
        // stored STARTUP_NOTIFICATIONS_URL begins with this Middleware's base address.
        Flows.runUntil("the middleware's configuration",
                () -> ConfigurationManagerImpl.getInstance().get("local.STARTUP_NOTIFICATIONS_URL", String.class).startsWith(middleware.base()));

        // a new start of the app: its managers are made anew from the files
        StandInSession.forget(InitializationManager.class, "instance");
        StandInSession.forget(ConfigurationManagerImpl.class, "instance");
        StandInSession.forget(UserManager.class, "instance");
        StandInSession.forget(LogSender.class, "instance");
        // setup() takes the splash through create, start and resume, which begins its startup
        // work.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Flows.runUntil("the notice", () -> splash.getSupportFragmentManager().findFragmentByTag("StartupNotificationDialog") != null);
        // The lambda above only tested that the fragment exists, so it is looked up again by tag;
        // its positive button lets the startup go on to the update check.
        DialogFragment notice = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("StartupNotificationDialog");
        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent download = Flows.nextStarted();
        // The download intent comes from the splash, but the test builds the activity itself, as
        // the system would start it.
        Activity downloading = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        // The activity finishing is read as the signature check having refused the package.
        Flows.runUntil("the refusal", downloading::isFinishing);
        // The splash receives RESULT_CANCELED for the download intent, the result a refused update
        // gives, and goes on to main.
        shadowOf(splash).receiveResult(download, Activity.RESULT_CANCELED, null);

        Intent main = Flows.nextStarted();
        assertEquals("tv.fenlebex.MainActivity", main.getComponent().getClassName());
        assertEquals("Alex", UserManager.getInstance().getLoggedInUser().getName());
        // Reading "loopback-7" through the rebuilt ThemeManager shows that the restart applied the
        // theme again.
        assertEquals("loopback-7", ThemeManager.getInstance().get("name", String.class));
    }
}
