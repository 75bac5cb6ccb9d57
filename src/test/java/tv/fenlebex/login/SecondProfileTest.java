/*
 * Logs in with the box PIN, then uses DOWN keys to move the profile pager to its third page, Sam,
 * a profile this device has not yet authorized, and presses its Authorize button. Sam's
 * authorization PIN brings the profiles back, with Sam's page chosen. Sam's profile PIN then opens
 * MainActivity with Sam logged in.
 */
package tv.fenlebex.login;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.middleware.Middleware;
import tv.fasternet.stb.start.Start;
import tv.fenlebex.Flows;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondProfileTest {

    private Middleware middleware;

    @After
    public void stop() {
        middleware.stop();
    }

    /** Job 6 for a profile not yet on this device: DOWN twice to Sam, OK on Authorize, its authorization PIN, then its profile PIN. */
    @Test
    public void thirdProfileAuthorizesWithItsOwnPins() throws Exception {
        middleware = Middleware.start(0);
        LoginActivity login = LoginScreens.loginWithPin(middleware, "1234");
        ViewPager pager = LoginScreens.profiles(login);
        View decor = login.getWindow().getDecorView();
        // In touch mode the Authorize button could not take focus from keys, and the isFocused
        // check below depends on key focus.
        Start.leaveTouchMode(decor);
        // Each DOWN moves the pager one page: page 0 is the first profile, 1 is Kim and 2 is Sam.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Flows.runUntil("Kim's page", () -> pager.getCurrentItem() == 1);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Flows.runUntil("Sam's page", () -> pager.getCurrentItem() == 2);
        View sam = pager.getChildAt(2);
        // The tag of the name view holds the profile id, so 1002 confirms that the child at index
        // 2 is Sam's page.
        assertEquals(1002L, sam.findViewById(R.id.user_name).getTag());
        View authorize = sam.findViewById(R.id.auth_button);
        // Focus lands on Authorize when Sam's page becomes current, so a remote OK would hit this
        // button; performClick acts as that press.
        assertTrue(authorize.isFocused());
        authorize.performClick();

        Flows.runUntil("Sam's authorization", () -> LoginScreens.fragment(login, AuthPinInputFragment.class) != null);
        // "2468" is Sam's own authorization PIN, not the box PIN "1234".
        LoginScreens.authorize(login, "2468");
        // The profiles are looked up again after authorization rather than reusing pager.
        ViewPager again = LoginScreens.profiles(login);
        // a moment after the profiles show, the page of the profile last logged in is chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The check compares the current page's profile id, not its index.
        Flows.runUntil("Sam's page", () -> Long.valueOf(1002).equals(again.getChildAt(again.getCurrentItem()).findViewById(R.id.user_name).getTag()));
        // "1111" is Sam's profile PIN.
        Intent main = LoginScreens.enterProfilePin(login, "1111");

        assertEquals("tv.fenlebex.MainActivity", main.getComponent().getClassName());
        assertEquals("Sam", UserManager.getInstance().getLoggedInUser().getName());
    }
}
