/*
 * Sets up process-wide services when the app starts and tracks screen views. At start it records
 * the phone flag from resources, starts crash reporting and builds the EPG component. Screen
 * tracking creates one analytics tracker on first use and sends a hit only when the screen name
 * changes. The memory callbacks turn the system's trim level into a stage from 0 to 3, and higher
 * stages clear more caches.
 */
package tv.fenlebex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import tv.fenlebex.feature.epg.EpgComponent;
import tv.fenlebex.feature.epg.di.EpgComponentBuilder;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fasternet.stb.R;

public class FenlebexApplication extends MultiDexApplication {

    /**
     * Null until onCreate has run, so isPhone() returns null if it is called earlier.
     */
    private static Boolean isPhone;

    /**
     * Created once by getTracker(); trackScreen checks both the flag and the field before it sends
     * anything.
     */
    Tracker tracker = null;
    boolean trackerInitialized = false;

    /**
     * Last screen sent. Starting empty means the first real screen name is always sent.
     */
    String currentScreen = "";

    String appName = null;

    String appNameVersion = null;

    public EpgComponent epgComponent;

    /**
     * Synchronized so that threads calling at the same time share one tracker instead of each
     * creating its own.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");

            // Turns off dry-run mode, so hits are really sent.
            GoogleAnalytics.getInstance(this).setDryRun(false);
            trackerInitialized = true;
        }


        return tracker;
    }

    public void trackScreen(String screenName) {

        final Tracker tracker = getTracker();

        if (trackerInitialized && this.tracker != null && tracker != null) {
            // The comparison ignores case, so "Home" followed by "HOME" sends only one hit.
            if (!currentScreen.equalsIgnoreCase(screenName)) {

                if (this.appName == null) {
                    this.appName = getString(getApplicationInfo().labelRes);
                }

                if (this.appNameVersion == null) {
                    PackageInfo packageInfo;
                    try {
                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        this.appNameVersion = this.appName + "@" + packageInfo.versionName + "_" + packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.warn("FenlebexApplication", "Cannot find package info for package name " + getPackageName());
                    }
                }

                tracker.setScreenName(screenName);
                tracker.setAppName(appName);
                tracker.setAppVersion(appNameVersion);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                currentScreen = screenName;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FenlebexApplication.isPhone = getResources().getBoolean(R.bool.is_phone);
        Fabric.with(getApplicationContext(), new Crashlytics());
        epgComponent = EpgComponentBuilder.builder()
                .application(this)
                .build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Always the highest stage, and unlike onTrimMemory it does not wait for initialization.
        clearMemory(3);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        int stage;
        // Example: TRIM_MEMORY_RUNNING_LOW maps to stage 2, and any level not listed maps to stage
        // 0, which does nothing.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                stage = 1;
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                stage = 2;
                break;
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                stage = 3;
                break;
            default:
                stage = 0;
                break;
        }
        Logger.debug("FenlebexApplication", "Clearing memory - stage: " + stage + " onTrimMemory level: " + level);

        // Caches are only cleared once the managers report that they are initialized.
        if (InitializationManager.isInitialized()) {
            clearMemory(stage);
        }
    }


    /**
     * Stage 3 clears the cache manager with true and the image memory cache. Stage 2 clears only
     * the cache manager, with false. Stage 1 just logs.
     */
    private void clearMemory(int stage) {
        Logger.warn("FenlebexApplication", "Received clear memory directive of stage " + stage);

        if (stage == 0) {
            return;
        }

        try {
            // highest level clear memory
            if (stage >= 3) {
                CacheManagerImpl.getInstance().clearCache(true);
                ImageCache.getInstance().clearMemoryCache();
            }

            // level 2 clear memory
            if (stage >= 2 && stage < 3) {
                CacheManagerImpl.getInstance().clearCache(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Boolean isPhone() {
        return isPhone;
    }

    public EpgComponent getEpgComponent() {
        return epgComponent;
    }
}
