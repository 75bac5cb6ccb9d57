/*
 * Tests the middleware address screen. The app is initialized with an empty address so
 * LoginActivity shows MiddlewareInputFragment, and the tests type into its address and port fields
 * and press save. An address with the server's port must be saved as the server's base address and
 * lead to the PIN screen. An empty address must leave the stored value empty, and an empty port
 * must save port 80.
 */
package tv.fenlebex.login;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;
import tv.fenlebex.Flows;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareInputFragmentTest {

    private Middleware middleware;
    private LoginActivity login;

    @Before
    public void showAddressScreen() throws Exception {
        middleware = Middleware.start(0);
        // The empty address is what brings up the address screen instead of the PIN screen.
        LoginScreens.initialize("");
        login = LoginScreens.show(MiddlewareInputFragment.class);
    }

    @After
    public void stop() {
        middleware.stop();
    }

    /** Job 4: the address and port typed are saved, and the PIN screen follows. */
    @Test
    public void typedAddressIsSaved() {
        type(R.id.fragment_middlewear_input_ip_input, "http://127.0.0.1");
        type(R.id.fragment_middlewear_input_port_input, String.valueOf(middleware.port()));
        login.findViewById(R.id.fragment_middlewear_input_save).performClick();

        assertEquals(middleware.base(), ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class));
        Flows.runUntil("the PIN screen", () -> LoginScreens.fragment(login, AuthPinInputFragment.class) != null);
    }

    /** An empty address is refused; an empty port saves port 80. */
    @Test
    public void emptyAddressIsRefusedAndEmptyPortMeans80() {
        type(R.id.fragment_middlewear_input_port_input, "");
        login.findViewById(R.id.fragment_middlewear_input_save).performClick();
        // With the address empty, the save is refused and the stored value stays the empty string
        // put in showAddressScreen.
        assertEquals("", ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class));

        type(R.id.fragment_middlewear_input_ip_input, "http://127.0.0.1");
        login.findViewById(R.id.fragment_middlewear_input_save).performClick();
        // The port field is still empty from the first step, so the saved address ends in the
        // default :80.
        assertEquals("http://127.0.0.1:80", ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class));
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }
}
