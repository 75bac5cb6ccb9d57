/*
 * Drives SplashActivity under Robolectric and checks where it routes. Each test builds the
 * activity with setup(), which takes it through create, start and resume, then reads the next
 * started intent through Flows. Two cases cut the network through the ConnectivityManager shadow,
 * one to reach the offline dialog and one to see that it is not asked for again. One case hands
 * the splash a VIEW link and reads the extra put on the intent it starts. Some checks read state
 * kept outside the activity, such as InitializationManager's flag and the Crashlytics keys.
 */
package tv.fenlebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.utils.SharingPageData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Job 1: the splash initializes the managers, waits for them and routes to the login. */
    @Test
    public void startInitializesManagersThenOpensLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = Flows.nextStarted();

        // The intent's text is the failure message, so a wrong route shows its target and extras.
        assertTrue(next.toString(), Flows.starts(next, LoginActivity.class));
        assertTrue(InitializationManager.isInitialized());
        // Only checks that a Device UID key was set, not what value it holds.
        assertNotNull(Crashlytics.getInstance().getKeys().get("Device UID"));
    }

    /** Offline, the splash offers the Wi-Fi settings; declining goes on without the network. */
    @Test
    public void offlineDialogDeclinedStillStartsManagers() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the splash sees the device as offline here, which brings up
        // the dialog before any routing.
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button declines the Wi-Fi settings; the check after it shows the flow still
        // reaches the login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(Flows.starts(Flows.nextStarted(), LoginActivity.class));
    }

    /** Back from the login, the splash starts nothing again, not even the offline check. */
    @Test
    public void returnFromLoginStartsNothingAgain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Flows.starts(Flows.nextStarted(), LoginActivity.class));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut only after the first routing, so an offline dialog could only come
        // from the check running again on the way back.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Takes the activity through a full stop and return, as coming back from the login would;
        // if the start steps ran again, the null network would raise the dialog and the null check
        // would fail.
        splash.pause().stop().restart().start().resume();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 7: a content-info link given to the splash is handed on. */
    @Test
    public void sharingLinkIsHandedOn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/content/content-info/movies/42"));

        Robolectric.buildActivity(SplashActivity.class, link).setup();
        Intent next = Flows.nextStarted();

        // The link reaches the next screen as a SharingPageData parcelable under SHARING_PAGE, and
        // the movies/42 path becomes a MOVIE page keyed 42.
        SharingPageData page = next.getParcelableExtra("SHARING_PAGE");
        assertEquals(PageSourceType.MOVIE, page.getType());
        assertEquals("42", page.getPageKey());
    }
}
