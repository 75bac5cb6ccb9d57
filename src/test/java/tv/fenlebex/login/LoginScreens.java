package tv.fenlebex.login;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.AppConfigurator;
import stubs.middleware.Middleware;
import tv.fenlebex.Flows;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fasternet.stb.R;

/** Brings the app to its login screen against the stand-in middleware, as the splash does. */
final class LoginScreens {

    private LoginScreens() {
    }

    static void initialize(String middlewareAddress) {
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", middlewareAddress);
    }

    static LoginActivity show(Class<? extends Fragment> screen) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flows.runUntil(screen.getSimpleName(), () -> fragment(login, screen) != null);
        return login;
    }

    static LoginActivity loginWithPin(Middleware middleware, String pin) {
        initialize(middleware.base());
        LoginActivity login = show(AuthPinInputFragment.class);
        ((EditText) login.findViewById(R.id.fragment_authpin_input_pin_input)).setText(pin);
        login.findViewById(R.id.fragment_authpin_button_authorize).performClick();
        return login;
    }

    static Fragment fragment(LoginActivity login, Class<? extends Fragment> type) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
