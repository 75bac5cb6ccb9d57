package tv.fenlebex.library.managers.initialization.impl;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import tv.fenlebex.library.db.legacy.LegacyUserMigrator;
import tv.fenlebex.library.managers.advertising.impl.AdvertisementManager;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ThemeLoadedEvent;
import tv.fenlebex.library.managers.initialization.api.InitializationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.messaging.client.MessagingClient;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.statistics.event.StatisticsManager;
import tv.fenlebex.library.managers.appconfig.model.AppConfig;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.LogSender;
import tv.fenlebex.library.messages.Logger;

/**
 * Bootstraps the library's managers in a fixed order, then loads the authenticated user and that
 * user's theme in the background. The application counts as initialized only after both the
 * synchronous setup and the theme load have counted down.
 */
public class InitializationManager implements EventListener, InitializationApi {

    private static InitializationManager instance;
    private static boolean initialized;
    private static int pendingManagers;
    private static int themeLoadsPending;
    private final Context context;
    private final File filesDir;
    private static AppConfig settings;
    private Activity activity;

    private InitializationManager(File filesDir, Context context) {
        this.filesDir = filesDir;
        this.context = context;
        initialized = false;

        // Register to required events
        EventBus.getInstance().register(this, new ManagerEvent[]{ManagerEvent.THEME_LOADED});
    }

    public static void initialize(Context context, AppConfig settings) {
        // Reset on every call, including repeat calls. Each call therefore needs its own direct
        // countdown and a new THEME_LOADED, plus one for every earlier theme load still running,
        // before MANAGERS_INITIALIZED fires again.
        initialized = false;
        pendingManagers = 2 + themeLoadsPending; // Counted down once directly and once per theme load
        themeLoadsPending++;

        // Only the first call builds the instance and runs the manager setup. Later calls only
        // repeat the countdown and the user and theme load.
        if (instance == null) {
            instance = new InitializationManager(context.getFilesDir(), context);
            // The instance must be assigned before the managers below start, because loading
            // translations calls InitializationManager.getInstance() for the Context and would
            // throw IllegalStateException otherwise.
            InitializationManager.settings = settings;

            // Runs before any manager below, including UserManager, is created.
            LegacyUserMigrator.migrateUsers(context);
            // Initialize the logging to control how and what to log
            Logger.setEnabled(settings.isLoggingEnabled());
            LogSender.initialize();

            // Configuration and localization are initialized before the other managers
            ConfigurationManagerImpl.initialize();

            LocalizationManager.initialize();

            DeviceManagerImpl.init();

            // To make sure the theme manager is always loaded/parsed/created
            ThemeManager.initialize();

            CacheManagerImpl.init();
            ContentManager.init();
            MessagingClient.init();
            BookmarkManagerImpl.init();

            // To make sure the user manager is always loaded/parsed/created
            UserManager.getInstance();

            ChannelManagerImpl.init();
            StatisticsManager.init();
            AdvertisementManager.init();
            GenericDvbManager.initForModel(settings.isStbMode());

            MediaPlayerManager.setStbMode(settings.isStbMode());

            // First countdown, from 2 to 1. The second comes from the THEME_LOADED event that
            // loadTheme always dispatches.
            onManagerInitialized();
            loadUser();
        } else {
            onManagerInitialized();
            loadUser();
            Logger.debug("InitializationManager", "All managers are initialized, checking theme.");
        }
    }

    /**
     * Loads the authenticated user off the calling thread, then always starts a theme load: for
     * that user on success, with null on failure.
     */
    private static void loadUser() {
        BackgroundTask<UserProfile> loadUserTask = new BackgroundTask<>(new Task<UserProfile>() {
            @Override
            public UserProfile run() throws Exception {
                return fetchUser();
            }

            public UserProfile fetchUser() throws Exception {
                return UserManager.getInstance().getAuthenticatedUser();
            }

        }, new RestCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile user) {
                onUserLoaded(user);
            }

            public void onUserLoaded(UserProfile user) {
                loadTheme(user);
            }

            @Override
            public void onFailure(Throwable t) {
                loadTheme(null);
            }
        });
        loadUserTask.execute();
    }

    /**
     * Both callbacks dispatch THEME_LOADED, with the loader's result on success and false on
     * failure. The countdown therefore completes even when no theme is loaded.
     */
    private static void loadTheme(UserProfile user) {
        BackgroundTask<Boolean> loadThemeTask = new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return applyTheme();
            }

            public Boolean applyTheme() {
                return ThemeManager.getInstance().loadProfileTheme(user);
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                onThemeApplied(result);
            }

            public void onThemeApplied(Boolean result) {
                EventBus.getInstance().dispatch(ManagerEvent.THEME_LOADED, new ThemeLoadedEvent(result));
                Logger.info("InitializationManager", "Successfully downloaded theme");
            }

            @Override
            public void onFailure(Throwable t) {
                EventBus.getInstance().dispatch(ManagerEvent.THEME_LOADED, new ThemeLoadedEvent(false));
                Logger.error("InitializationManager", "Failed to download theme " + (t != null ? t.toString() : ""));
            }
        });
        loadThemeTask.execute();
    }

    /**
     * Returns the singleton of the InitializationManager.
     * If this method is called before initialization, an {@link IllegalStateException} will be thrown.
     * <p/>
     * To initialize call {@link #initialize(Context, AppConfig)}
     *
     * @throws IllegalStateException If called before initialization
     */
    public static InitializationApi getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException("Application is not initialized!");
        }
        return instance;
    }

    /**
     * Checks if the application is initialized.
     *
     * @return TRUE if the application is initialized, FALSE otherwise
     */
    public static boolean isInitialized() {
        // The instance exists from the start of initialize(), but initialized is set only after
        // both countdowns. This can be false while getInstance() already succeeds.
        return instance != null && initialized;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public File getFilesDir() {
        return filesDir;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onEventReceived(ManagerEvent name, Event event) {
        Logger.debug("InitializationManager", "Received event: " + name.name());
        switch (name) {
            case THEME_LOADED:
                // This instance registered for THEME_LOADED in its constructor, so this is the
                // second pending step ending.
                if (themeLoadsPending > 0) themeLoadsPending--;
                onManagerInitialized();
                break;
            default:
                break;
        }
    }

    /**
     * Counts down the pending initialization steps. When none are left, the application is marked
     * as initialized and the managers initialized event is dispatched.
     */
    private static synchronized void onManagerInitialized() {
        // Checks for exactly zero, so MANAGERS_INITIALIZED fires once per reset of the counter.
        // Extra THEME_LOADED events drive it negative and fire nothing.
        --pendingManagers;
        if (pendingManagers == 0) {
            initialized = true;

            Logger.debug("InitializationManager", "Managers initialized. Dispatching event.");
            EventBus.getInstance().dispatch(ManagerEvent.MANAGERS_INITIALIZED);
        }
    }

    @Override
    public AppConfig getSettings() {
        return settings;
    }
}
