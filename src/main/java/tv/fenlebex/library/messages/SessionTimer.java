package tv.fenlebex.library.messages;

import android.content.Context;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;

/**
 * Local autonomy: after a login the box may go on without the middleware for a fixed period. The
 * login time is kept in the preferences, so the period survives a restart.
 */
public final class SessionTimer {

    /** How long local autonomy lasts after the last login. */
    public static final long LOCAL_AUTONOMY_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;

    private static final String LOGIN_TIME_KEY = "LOCAL_AUTONOMY_LOGIN_TIME";

    private SessionTimer() {
    }

    public static void recordLoginTime(long timeMillis) {
        SharedPreferenceStore.create().putLong(timeMillis, LOGIN_TIME_KEY, context());
    }

    /**
     * The end of local autonomy in milliseconds, or null when no login has been recorded.
     */
    public static Long getAutonomyExpiry() {
        long loginTime = SharedPreferenceStore.create().getLong(LOGIN_TIME_KEY, context());
        if (loginTime <= 0) {
            return null;
        }
        return loginTime + LOCAL_AUTONOMY_PERIOD_MS;
    }

    private static Context context() {
        return InitializationManager.getInstance().getContext();
    }
}
