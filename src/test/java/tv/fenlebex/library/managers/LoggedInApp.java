package tv.fenlebex.library.managers;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import stubs.middleware.Middleware;
import tv.fenlebex.library.managers.appconfig.model.AppConfig;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a test of area 4 finds it: the library managers initialized as the app does, the
 * middleware address pointing at the stand-in middleware, and the default profile logged in with
 * its authorization PIN. Made once per test sandbox, since the managers are singletons. Like the
 * app, it calls the managers off the main thread (offMain) while the main looper runs.
 */
public final class LoggedInApp {

    private static LoggedInApp instance;

    public final Middleware middleware;
    public final UserProfile user;

    private LoggedInApp(Middleware middleware, UserProfile user) {
        this.middleware = middleware;
        this.user = user;
    }

    public static synchronized LoggedInApp get() throws Exception {
        if (instance == null) {
            final Middleware middleware = Middleware.start(0);
            UserProfile user = offMain(() -> {
                Looper.prepare();
                InitializationManager.initialize(RuntimeEnvironment.getApplication(),
                        new AppConfig(true, "tv.fasternet.stb", "BASA", "stbLoopback", "14.2-test", false));
                ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", middleware.base());
                // as the login screen does: authorize with the PIN, then make the profile active
                UserProfile profile = UserManager.getInstance().loginWithPin("1234");
                UserManager.getInstance().setSubUserActive(profile.getProfileId(), true);
                return UserManager.getInstance().getLoggedInUser();
            });
            instance = new LoggedInApp(middleware, user);
        }
        return instance;
    }

    /**
     * Tells the app that a resource of the user changed, as a push message would, and lets the
     * managers (event listeners on the main thread or their own) drop their caches.
     */
    public static void announce(ResourceType resource) throws InterruptedException {
        EventBus.getInstance().dispatch(ManagerEvent.RESOURCE_CHANGED, new ResourceChangedEvent(resource));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the work on a worker thread, as the app's background tasks do, while the main looper runs. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "test-worker").start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }
}
