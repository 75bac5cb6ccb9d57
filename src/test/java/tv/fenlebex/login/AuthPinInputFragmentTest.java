/*
 * Drives LoginActivity's authorization PIN screen against a Middleware started before each test
 * and stopped after it. A wrong PIN must bring up ErrorDialogFragment with the localized
 * BEETV_INVALID_PIN text as its message. With local.SHOW_REGISTRATION_FRAGMENT on, showing the PIN
 * screen must open RegistrationFragment, whose web view loads the registration address.
 */
package tv.fenlebex.login;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;
import tv.fenlebex.Flows;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The PIN screen's refusals; a successful login is AuthorizationTest's (a login stays for the JVM). */
@RunWith(RobolectricTestRunner.class)
public class AuthPinInputFragmentTest {

    private Middleware middleware;

    @Before
    public void start() throws Exception {
        middleware = Middleware.start(0);
    }

    @After
    public void stop() {
        middleware.stop();
    }

    /** A wrong PIN shows the error. */
    @Test
    public void wrongPinShowsError() {
        LoginActivity login = LoginScreens.loginWithPin(middleware, "9999");
        // Class.toString gives "class " followed by the full name, not the simple name; the lookup
        // only works if the dialog is shown under that same tag.
        String tag = ErrorDialogFragment.class.toString();
        Flows.runUntil("the error", () -> login.getSupportFragmentManager().findFragmentByTag(tag) != null);

        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
        // The message is compared with the localized string rather than a fixed text, so the check
        // follows the current language.
        assertEquals(LocalizationManager.getInstance().get(TextKey.BEETV_INVALID_PIN, String.class),
                ((TextView) error.getDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    /** Job 5: the registration page opens on the first show where the configuration says so. */
    @Test
    public void registrationPageOpensOnFirstShow() {
        LoginScreens.initialize(middleware.base());
        // The flag is put after initialization and before the screen is shown, so the PIN fragment
        // sees it on its first show.
        ConfigurationManagerImpl.getInstance().put("local.SHOW_REGISTRATION_FRAGMENT", true);
        LoginActivity login = LoginScreens.show(AuthPinInputFragment.class);
        Flows.runUntil("the registration", () -> LoginScreens.fragment(login, RegistrationFragment.class) != null);

        DialogFragment registration = (DialogFragment) LoginScreens.fragment(login, RegistrationFragment.class);
        // The web view is read only once the dialog's view exists.
        Flows.runUntil("the page", () -> registration.getView() != null);
        WebView page = registration.getView().findViewById(R.id.web_view);
        assertEquals("https://registration.example", shadowOf(page).getLastLoadedUrl());
    }
}
