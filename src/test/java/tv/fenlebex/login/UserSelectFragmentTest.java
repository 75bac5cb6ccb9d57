package tv.fenlebex.login;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.middleware.Middleware;
import tv.fenlebex.Flows;
import tv.fenlebex.widgets.VerticalViewPager.PagerContainer;
import tv.fasternet.stb.R;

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
        Flows.runUntil("the profiles", () -> LoginScreens.fragment(login, UserSelectFragment.class) != null);
        ViewPager pager = ((PagerContainer) login.findViewById(R.id.pager_container)).getViewPager();
        Flows.runUntil("a profile page", () -> pager.getChildCount() > 0);

        EditText pin = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.pin_input);
        pin.setText("0000");
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        Intent main = Flows.nextStarted();
        assertEquals("tv.fenlebex.MainActivity", main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("IS_AUTHORIZATION", false));
    }
}
