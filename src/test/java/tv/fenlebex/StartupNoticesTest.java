/*
 * Checks the startup notices SplashActivity shows in a dialog fragment tagged
 * StartupNotificationDialog before it routes to the login. Every test first configures the app
 * with AppConfigurator and waits through Flows.runUntil until InitializationManager reports it is
 * initialized, then builds the splash. The first test serves the notices from a Middleware over
 * HTTP and points the configuration at it. The others build the list from JSON with Gson, cut the
 * network and hand the list straight to showStartupNotifications. Dialogs appear after posted
 * work, so each test waits for the fragment before reading its AlertDialog.
 */
package tv.fenlebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.AppConfigurator;
import app.login.StartupNotification;
import stubs.middleware.Middleware;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.login.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupNoticesTest {

    /**
     * Set only by the test that serves notices over HTTP; the others leave it null, which is why
     * stop checks for null.
     */
    private Middleware middleware;

    @After
    public void stop() {
        if (middleware != null) {
            middleware.stop();
        }
    }

    /** Job 2: the middleware's notice shows before the login, and a one-time notice only once. */
    @Test
    public void oneTimeNoticeShowsOnceBeforeLogin() throws Exception {
        middleware = Middleware.start(0);
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        // Put after initialization and before any splash is built, so the splash finds this URL
        // when it looks for notices.
        ConfigurationManagerImpl.getInstance().put("local.STARTUP_NOTIFICATIONS_URL", middleware.base() + "/files/startup-notices.json");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The notice comes after the fetch, not during setup, so the test waits for the fragment
        // rather than reading it at once.
        Flows.runUntil("the notice", () -> notice(splash) != null);
        AlertDialog dialog = (AlertDialog) notice(splash).getDialog();
        assertEquals("Welcome to Loopback TV.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only after OK is the login started, which the next check shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Flows.starts(Flows.nextStarted(), LoginActivity.class));

        // A second splash in the same test sees the one-time notice as already shown, so it routes
        // to the login with no notice fragment.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Flows.starts(Flows.nextStarted(), LoginActivity.class));
        assertNull(notice(again));
    }

    /** A blocking notice closes the app after OK. */
    @Test
    public void blockingNoticeClosesTheApp() {
        long now = System.currentTimeMillis();
        // The window runs from one second ago to one minute ahead, so the notice is active now;
        // blocking true makes it one that closes the app after OK.
        List<StartupNotification> notices = new Gson().fromJson("[{\"start\":" + (now - 1000) + ",\"end\":" + (now + 60000)
                + ",\"blocking\":true,\"content\":[{\"language\":\"en\",\"message\":\"Closed for maintenance\"}]}]",
                new TypeToken<List<StartupNotification>>() {}.getType());
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The list goes straight to the splash, without any fetch.
        splash.showStartupNotifications(notices);
        Flows.runUntil("the notice", () -> notice(splash) != null);
        ((AlertDialog) notice(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the activity is finishing, which is how the close shows here.
        Flows.runUntil("the app to close", splash::isFinishing);
    }

    /** A notice that comes without any text shows the fallback text instead of failing. */
    @Test
    public void noticeWithoutTextShowsTheFallback() {
        long now = System.currentTimeMillis();
        // An empty content array gives the notice no message in any language.
        List<StartupNotification> notices = new Gson().fromJson("[{\"start\":" + (now - 1000) + ",\"end\":" + (now + 60000)
                + ",\"content\":[]}]", new TypeToken<List<StartupNotification>>() {}.getType());
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        splash.showStartupNotifications(notices);
        Flows.runUntil("the notice", () -> notice(splash) != null);
        AlertDialog dialog = (AlertDialog) notice(splash).getDialog();
        // The text the dialog falls back to when the notice has no message.
        assertEquals("Something is wrong...", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** A notice still shows its text after the screen is made anew, as on a rotation. */
    @Test
    public void noticeKeepsItsTextWhenTheScreenIsMadeAnew() {
        long now = System.currentTimeMillis();
        List<StartupNotification> notices = new Gson().fromJson("[{\"start\":" + (now - 1000) + ",\"end\":" + (now + 60000)
                + ",\"content\":[{\"language\":\"en\",\"message\":\"New channels this week\"}]}]",
                new TypeToken<List<StartupNotification>>() {}.getType());
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().showStartupNotifications(notices);
        Flows.runUntil("the notice", () -> notice(controller.get()) != null);

        // recreate destroys the activity and builds a new one; the new one never gets the list, so
        // its text can only come from what the fragment carried over.
        controller.recreate();

        // controller.get() now returns the new activity; waiting for getDialog too avoids reading
        // a fragment whose dialog is not made yet.
        Flows.runUntil("the notice again", () -> notice(controller.get()) != null && notice(controller.get()).getDialog() != null);
        AlertDialog dialog = (AlertDialog) notice(controller.get()).getDialog();
        assertEquals("New channels this week", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static DialogFragment notice(SplashActivity splash) {
        // Looked up by tag; null when no notice fragment is attached.
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("StartupNotificationDialog");
    }
}
