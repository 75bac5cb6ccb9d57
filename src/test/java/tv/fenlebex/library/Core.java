package tv.fenlebex.library;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.AppConfigurator;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;
import stubs.middleware.Middleware;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;

import static org.robolectric.Shadows.shadowOf;

/** Test help for the library core: starts the managers as the app does and waits on the main looper. */
public final class Core {

    private Core() {
    }

    /**
     * Starts the managers through the app's configurator and waits until they report ready. The
     * managers keep the Application they were started with; each test has a new one, so a start
     * made for an earlier test is dropped and made again.
     */
    public static void start() throws Exception {
        if (InitializationManager.isInitialized()
                && InitializationManager.getInstance().getContext() != RuntimeEnvironment.getApplication()) {
            Field instance = InitializationManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        if (!InitializationManager.isInitialized()) {
            AppConfigurator.configure(RuntimeEnvironment.getApplication());
            waitFor(InitializationManager::isInitialized);
        }
    }

    /**
     * Starts a stand-in middleware, points the app at it as the login screen does and logs the
     * default profile in with its authorization PIN. Close the session after the test: it puts
     * back the middleware address and the logged-in profile it found.
     */
    public static Session login() throws Exception {
        return login(false);
    }

    /** The login above; with fetchProfiles it syncs the profiles from the middleware, as the login screen's does. */
    public static Session login(boolean fetchProfiles) throws Exception {
        start();
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String address = config.containsKey("local.MIDDLEWARE_ADDRESS") ? config.get("local.MIDDLEWARE_ADDRESS", String.class) : "";
        UserProfile previous = null;
        try {
            previous = UserManager.getInstance().getLoggedInUser();
        } catch (NoUserLoggedInException e) {
            // nobody was logged in
        }
        Middleware middleware = Middleware.start(0);
        config.put("local.MIDDLEWARE_ADDRESS", middleware.base());
        OkHttpRestApi.getInstance().resetClient();
        UserProfile user = background(() -> {
            UserProfile profile = UserManager.getInstance().loginWithPin("1234");
            UserManager.getInstance().setSubUserActive(profile.getProfileId(), fetchProfiles);
            return UserManager.getInstance().getLoggedInUser();
        });
        return new Session(middleware, user, address, previous);
    }

    /** A login on a stand-in middleware; close() logs out, empties the caches and stops the server. */
    public static final class Session {
        public final Middleware middleware;
        public final UserProfile user;
        private final String previousAddress;
        private final UserProfile previousUser;

        Session(Middleware middleware, UserProfile user, String previousAddress, UserProfile previousUser) {
            this.middleware = middleware;
            this.user = user;
            this.previousAddress = previousAddress;
            this.previousUser = previousUser;
        }

        public void close() throws Exception {
            for (CacheKey key : CacheKey.values()) {
                CacheManagerImpl.getInstance().removeGroup(key);
            }
            ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", previousAddress);
            OkHttpRestApi.getInstance().resetClient();
            background(() -> {
                UserManager.getInstance().logout();
                if (previousUser != null) {
                    AppDatabaseManager.getInstance().saveUser(previousUser);
                    UserManager.getInstance().setSubUserActive(previousUser.getProfileId(), false);
                }
                return null;
            });
            middleware.stop();
        }
    }

    /** Runs work on a worker thread, as the app's screens do, while the main looper keeps running. */
    public static <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /** Runs the main looper until the condition holds (background work may take a while). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records the events it receives, with the thread each arrived on. */
    public static class Recorder implements EventListener {
        public final List<ManagerEvent> events = Collections.synchronizedList(new ArrayList<>());
        public final List<Event> payloads = Collections.synchronizedList(new ArrayList<>());
        public volatile Thread thread;

        @Override
        public void onEventReceived(ManagerEvent event, Event data) {
            thread = Thread.currentThread();
            events.add(event);
            payloads.add(data);
        }
    }
}
