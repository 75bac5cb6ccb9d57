/*
 * Exercises the user manager against a Middleware that StandInSession starts before each test,
 * with nobody logged in, and stops after it. The tests cover login by authorization PIN, logout,
 * auto-login after the manager singleton is cleared, and logout on a refused token. They also
 * cover profile switching and sub-user management, system and parental PIN checks, the parental
 * lock and its timeout, and hidden-channel permissions. Manager calls run through offMain, and
 * loggedIn probes the state by catching NoUserLoggedInException.
 */
package tv.fenlebex.library.managers.user.impl;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.SubUserPermissionException;
import tv.fenlebex.library.managers.user.api.UserService;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.ParentalControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.library.managers.user.StandInSession.offMain;

/** Login, profiles, PINs and the parental lock of UserManager against the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserManagerTest {

    private StandInSession session;

    /**
     * Fetched once per test in start; only loggedOutUserIsNotLoggedInAtNextStart replaces it,
     * after clearing the singleton.
     */
    private UserService users;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        users = UserManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        // session.stop saves each profile, logs out, removes every cache group and stops the
        // server, so the next test does not see this test's login or cached data.
        session.stop();
    }

    @Test
    public void loginWithAuthPinThenLogout() throws Exception {
        UserProfile alex = session.login(StandInSession.MAIN_AUTH_PIN);
        assertEquals("Alex", alex.getName());
        assertEquals(7, alex.getRegionId());
        assertTrue(alex.hasConsumerId());

        offMain(() -> {
            users.logout();
            return null;
        });
        assertFalse(loggedIn());
    }

    @Test
    public void savedAutoLoginUserIsLoggedInAtNextStart() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        // Nulling the static instance field makes the next getInstance build a new manager, which
        // has to restore the saved login on its own; it is called through offMain like the
        // manager's other calls.
        StandInSession.forget(UserManager.class, "instance");
        UserService restarted = offMain(UserManager::getInstance);
        assertEquals("Alex", restarted.getLoggedInUser().getName());
    }

    @Test(expected = InvalidAuthenticationPinException.class)
    public void wrongAuthPinIsRefused() throws Exception {
        // offMain rethrows the cause of the failed task, so the exception thrown inside login
        // reaches JUnit with its own type.
        session.login("9999");
    }

    @Test
    public void lostTokenLogsOut() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        users.getLoggedInUser().getConsumer().setToken("revoked", "revoked");
        // The token is replaced on the logged-in consumer and the client is reset, so the next
        // request goes out through a fresh client carrying the replaced token.
        OkHttpRestApi.getInstance().resetClient();
        try {
            ContentManager.getInstance().getRecordingQuota();
            fail("a revoked token is refused");
        } catch (RestApiException expected) {
        }
        // The logout after the refused request happens in dispatched listeners. The loop settles
        // up to 50 times and stops as soon as nobody is logged in; each settle idles the main
        // looper five times with 50 ms sleeps, so the wait is at most about 12.5 seconds.
        for (int i = 0; i < 50 && loggedIn(); i++) {
            StandInSession.settle();
        }
        assertFalse(loggedIn());
    }

    @Test
    public void switchProfileWithSystemPinAndManageSubUsers() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            // The counts come from the server's seed data: five avatars and three profiles.
            assertEquals(5, users.getAvatars().size());
            assertEquals(3, users.getProfiles().size());

            // A new profile is created and deleted right away, so the profile count stays as
            // seeded for the rest of the test.
            Pair<UserProfile, String> created = users.getProfileAndToken("Robin");
            assertEquals("Robin", created.first.getName());
            users.deleteSubUser(created.first.getProfileId());

            // Connecting to profile 1002 with its PIN switches the logged-in user, which the name
            // assertion after the block checks.
            users.getSubUser(1002L).connectToProfile("2468");
            // System PIN checks run per profile id: the expected PIN passes for 1001 and for 1002,
            // and a different one fails for 1002.
            assertTrue(users.verifyPinForSubUser(1001L, "0000", PinType.SYSTEM));
            assertFalse(users.verifyPinForSubUser(1002L, "9999", PinType.SYSTEM));
            assertTrue(users.verifyPinForSubUser(1002L, "1111", PinType.SYSTEM));
            return null;
        });
        assertEquals("Sam", users.getLoggedInUser().getName());
    }

    @Test(expected = SubUserPermissionException.class)
    public void subUserCannotCreateUsers() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            // Once sub-user 1002 is connected and active, creating a profile must raise
            // SubUserPermissionException, which offMain rethrows unwrapped.
            users.getSubUser(1002L).connectToProfile("2468");
            users.setSubUserActive(1002L, true);
            return users.getProfileAndToken("Robin");
        });
    }

    @Test(expected = RestApiException.class)
    public void profileEditRefusedByTheMiddlewareFails() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            UserProfile kim = users.getSubUser(1003L);
            // Profile 1003 is deleted before its edited copy is made active, so the middleware
            // refuses the update and RestApiException reaches the test.
            users.deleteSubUser(1003L);
            kim.setName("Kimberly");
            users.setActiveProfile(kim);
            return null;
        });
    }

    @Test
    public void changedParentalPinIsTheOneVerified() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            // After the parental PIN is set to 5678, only that value verifies.
            users.requestPin("5678", PinType.PARENTAL);
            assertTrue(users.verifyPin("5678", PinType.PARENTAL));
            assertFalse(users.verifyPin("4321", PinType.PARENTAL));
            return null;
        });
    }

    @Test
    public void parentalLockAboveAgeAndOnHiddenChannelUntilUnlocked() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        // film is the first programme on channel 105 rated above 12, looked up while the main
        // profile is still active.
        final Program film = firstProgramRatedAbove(12, "105");
        offMain(() -> {
            // Channel 101 becomes the sub-user's only hidden channel. A programme of any rating is
            // then locked there, but not on 103; the bound -1 accepts any programme whose rating
            // is 0 or more.
            users.setSubUserPermissions(1002L, Collections.singletonList("101"));
            users.getSubUser(1002L).connectToProfile("2468");
            users.setSubUserActive(1002L, true);
            assertTrue(ParentalControl.isContentLocked(film, "105"));
            assertTrue(ParentalControl.isContentLocked(firstProgramRatedAbove(-1, "101"), "101"));
            assertFalse(ParentalControl.isContentLocked(firstProgramRatedAbove(-1, "103"), "103"));

            // A PIN that does not match leaves the lock in place; 4321 opens it, after which the
            // film on 105 reads unlocked.
            assertFalse(ParentalControl.unlock("0000"));
            assertTrue(ParentalControl.unlock("4321"));
            assertFalse(ParentalControl.isContentLocked(film, "105"));
            return null;
        });

        // The main looper's clock is moved one minute past the configured unlock duration, for
        // example 31 minutes for a duration of 30, so the unlock has expired and the film is
        // locked again.
        int minutes = ConfigurationManagerImpl.getInstance().get("core.client.PARENTAL_UNLOCK_DURATION", Integer.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes + 1));
        assertTrue(ParentalControl.isContentLocked(film, "105"));
    }

    @Test
    public void hiddenChannelsSetAreTheOnesReadBack() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            // The result of the first read is discarded; the assertion checks that reading after
            // the set returns exactly the single hidden channel 103.
            users.getSubUserPermissions(1002L);
            users.setSubUserPermissions(1002L, Collections.singletonList("103"));
            assertEquals(Collections.singletonList("103"), users.getSubUserPermissions(1002L));
            return null;
        });
    }

    @Test
    public void loggedOutUserIsNotLoggedInAtNextStart() throws Exception {
        session.login(StandInSession.MAIN_AUTH_PIN);
        offMain(() -> {
            users.logout();
            return null;
        });
        StandInSession.forget(UserManager.class, "instance");
        // users is reassigned so that loggedIn queries the rebuilt manager, which must find nobody
        // logged in after the explicit logout.
        users = offMain(UserManager::getInstance);
        assertFalse(loggedIn());
    }

    /**
     * Returns the first programme in today's schedule for the channel whose age rating is set and
     * strictly above ageRating, skipping null ratings. If none qualifies it throws AssertionError,
     * which none of the tests expects.
     */
    private static Program firstProgramRatedAbove(int ageRating, String channelId) throws Exception {
        for (Program program : EpgManager.getInstance().getProgramsForChannel(channelId, DateUtils3.today())) {
            if (program.getAgeRating() != null && program.getAgeRating() > ageRating) {
                return program;
            }
        }
        throw new AssertionError("no programme rated above " + ageRating + " on " + channelId);
    }

    /**
     * Turns NoUserLoggedInException into false; any other exception propagates to the test.
     */
    private boolean loggedIn() {
        try {
            users.getLoggedInUser();
            return true;
        } catch (NoUserLoggedInException e) {
            return false;
        }
    }
}
