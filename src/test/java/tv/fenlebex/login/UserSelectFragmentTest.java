/*
 * Logs in with the box PIN "1234", enters "0000" as the chosen profile's PIN, and checks that the
 * resulting intent opens MainActivity with IS_AUTHORIZATION set.
 */
package tv.fenlebex.login;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSelectFragmentTest {

    private Middleware middleware;

    @After
    public void stop() {
        middleware.stop();
    }

    /** Job 6: the chosen profile's PIN is checked by the middleware, then MainActivity starts. */
    @Test
    public void profilePinOpensMain() throws Exception {
        middleware = Middleware.start(0);
        LoginActivity login = LoginScreens.loginWithPin(middleware, "1234");

        Intent main = LoginScreens.enterProfilePin(login, "0000");

        assertEquals("tv.fenlebex.MainActivity", main.getComponent().getClassName());
        // Because the default is false, this check fails when the extra is missing and passes only
        // when it was put as true.
        assertTrue(main.getBooleanExtra("IS_AUTHORIZATION", false));
    }
}
