package tv.fenlebex.library.managers.appconfig.model;

/**
 * How the app is built: its package, ids, version and modes, as the app module hands them to
 * InitializationManager.
 */
public class AppConfig {

    private final boolean enhancedMode;

    private final String packageName;

    private final String id;

    private final String universe;

    private final String version;

    private final boolean development;

    public AppConfig(boolean enhancedMode, String packageName, String id, String universe, String version, boolean development) {
        this.enhancedMode = enhancedMode;
        this.packageName = packageName;
        this.id = id;
        this.universe = universe;
        this.version = version;
        this.development = development;
    }

    /** Set-top-box hardware features (tuner, native player) are used. */
    public boolean isStbMode() {
        return enhancedMode;
    }

    /** Development builds log to logcat. */
    public boolean isLoggingEnabled() {
        return development;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getId() {
        return id;
    }

    public String getAppName() {
        return universe;
    }

    public String getAppRevision() {
        return version;
    }
}
