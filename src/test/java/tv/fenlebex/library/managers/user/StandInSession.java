package tv.fenlebex.library.managers.user;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.middleware.Middleware;
import tv.fenlebex.library.managers.appconfig.model.AppConfig;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.user.api.UserService;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;

/**
 * Test support: the stand-in middleware on loopback, the library initialized as the app's
 * AppConfigurator does it, the middleware address set as the login screen sets it, and a login
 * with an auth PIN as LoginController.loginUser does it.
 */
public final class StandInSession {

    /** Auth PIN of the seed's main profile (Alex, region 7, profile 1001). */
    public static final String MAIN_AUTH_PIN = "1234";

    public final Middleware middleware;

    private StandInSession(Middleware middleware) {
        this.middleware = middleware;
    }

    /** Starts the stand-in and points the app at it; nobody is logged in yet. */
    public static StandInSession start() throws Exception {
        Middleware middleware = Middleware.start(0);
        InitializationManager.initialize(RuntimeEnvironment.getApplication(),
                new AppConfig(false, "tv.exampleoperator.stb", "BASA", "stbExampleOperator", "14.2-10-RC6_b259_10_07_2020", true));
        ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", middleware.base());
        return new StandInSession(middleware);
    }

    /** Starts the stand-in and logs the main profile in. */
    public static StandInSession startLoggedIn() throws Exception {
        StandInSession session = start();
        session.login(MAIN_AUTH_PIN);
        return session;
    }

    /** The login of LoginController.loginUser, off the main thread as there. */
    public UserProfile login(final String authPin) throws Exception {
        return offMain(() -> {
            UserService users = UserManager.getInstance();
            UserProfile user = users.loginWithPin(authPin);
            users.setSubUserActive(user.getProfileId(), true);
            return users.getLoggedInUser();
        });
    }

    public void stop() throws Exception {
        offMain(() -> {
            UserService users = UserManager.getInstance();
            for (UserProfile profile : users.getProfiles()) {
                users.updateProfile(profile);
            }
            users.logout();
            return null;
        });
        for (CacheKey key : CacheKey.values()) {
            CacheManagerImpl.getInstance().removeGroup(key);
        }
        middleware.stop();
    }

    /**
     * Runs a call on a background thread and waits for it, as the app's BackgroundTask runs the
     * managers' calls (the profile database refuses the main thread).
     */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Lets the listeners of dispatched events run (main looper and background threads). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Forgets a singleton kept in a static field, as a fresh start of the app would. */
    public static void forget(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
