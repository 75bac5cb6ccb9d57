/*
 * Logs in with the authorization PIN 1234 on the login screen against a Middleware started within
 * the test, passing once UserSelectFragment is added to LoginActivity.
 */
package tv.fenlebex.login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;
import tv.fenlebex.Flows;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    private Middleware middleware;

    @After
    public void stop() {
        middleware.stop();
    }

    /** Job 5: the authorization PIN logs in through the middleware, and the profiles follow. */
    @Test
    public void authorizationPinLogsIn() throws Exception {
        middleware = Middleware.start(0);
        LoginActivity login = LoginScreens.loginWithPin(middleware, "1234");

        Flows.runUntil("the profiles", () -> LoginScreens.fragment(login, UserSelectFragment.class) != null);
    }
}
