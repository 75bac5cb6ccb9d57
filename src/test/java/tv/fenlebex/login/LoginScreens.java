/*
 * Brings LoginActivity to a given screen and acts on it. initialize configures the app, waits for
 * initialization and then sets the middleware address. show builds the activity and waits for the
 * requested fragment; authorize and enterProfilePin type PINs and trigger the button or Enter key.
 * fragment is the lookup that show and profiles wait on.
 */
package tv.fenlebex.login;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.AppConfigurator;
import stubs.middleware.Middleware;
import tv.fenlebex.Flows;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.widgets.VerticalViewPager.PagerContainer;
import tv.fasternet.stb.R;

/** Brings the app to its login screen against the stand-in middleware, as the splash does. */
final class LoginScreens {

    /**
     * No instances; every helper is static.
     */
    private LoginScreens() {
    }

    static void initialize(String middlewareAddress) {
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        // The address is put only after isInitialized reports true, so it goes into the
        // initialized configuration.
        ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", middlewareAddress);
    }

    static LoginActivity show(Class<? extends Fragment> screen) {
        // setup takes the activity through create, start and resume; the wait that follows covers
        // fragments added later.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flows.runUntil(screen.getSimpleName(), () -> fragment(login, screen) != null);
        return login;
    }

    static LoginActivity loginWithPin(Middleware middleware, String pin) {
        initialize(middleware.base());
        LoginActivity login = show(AuthPinInputFragment.class);
        authorize(login, pin);
        return login;
    }

    /** Types the authorization PIN and presses Authorize. */
    static void authorize(LoginActivity login, String pin) {
        ((EditText) login.findViewById(R.id.fragment_authpin_input_pin_input)).setText(pin);
        login.findViewById(R.id.fragment_authpin_button_authorize).performClick();
    }

    /** The profiles' pager, once it shows its pages. */
    static ViewPager profiles(LoginActivity login) {
        Flows.runUntil("the profiles", () -> fragment(login, UserSelectFragment.class) != null);
        ViewPager pager = ((PagerContainer) login.findViewById(R.id.pager_container)).getViewPager();
        // Pages are added after the fragment appears, so the pager is returned only once it has at
        // least one child.
        Flows.runUntil("a profile page", () -> pager.getChildCount() > 0);
        return pager;
    }

    /** Types the PIN into the chosen profile's field, presses OK and returns the activity that starts. */
    static Intent enterProfilePin(LoginActivity login, String pin) {
        ViewPager pager = profiles(login);
        // The child at the current item's index is taken as the chosen profile's page.
        EditText field = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.pin_input);
        field.setText(pin);
        // The PIN is submitted by an Enter key-down on the field, which acts as OK.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return Flows.nextStarted();
    }

    static Fragment fragment(LoginActivity login, Class<? extends Fragment> type) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type that is attached to the activity, or null
            // when none is.
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
