/*
 * Runs the app update end to end against a local middleware. The splash screen reads an update
 * description from the configured location and starts DownloadActivity with the package URL.
 * DownloadActivity then downloads the archive and installs it, or finishes with RESULT_CANCELED
 * when the archive's signature differs from the installed app's. Each test calls
 * startSplashWithUpdate first, which starts the middleware that stop() shuts down.
 */
package tv.fenlebex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.AppConfigurator;
import stubs.middleware.Middleware;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Set by startSplashWithUpdate; it stays null when a test fails before that, hence the check
     * in stop().
     */
    private Middleware middleware;

    @After
    public void stop() {
        if (middleware != null) {
            middleware.stop();
        }
    }

    /** Job 3: a newer version opens DownloadActivity, which downloads the package and installs it. */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Intent download = startSplashWithUpdate();
        assertTrue(Flows.starts(download, DownloadActivity.class));
        // The expected URL is built from middleware.base(), so it matches wherever the middleware
        // listens.
        assertEquals(middleware.base() + "/files/app.apk", download.getStringExtra("DOWNLOAD_URL"));
        // The signatures are set after the splash and before DownloadActivity, which compares
        // them.
        signPackages(true);

        Robolectric.buildActivity(DownloadActivity.class, download).setup();
        // The download runs off the main thread; the looper is driven until the installer has
        // recorded an archive.
        Flows.runUntil("the install", () -> !ApplicationManager.getInstalledArchives().isEmpty());

        File apk = ApplicationManager.getInstalledArchives().get(0);
        // The archive name begins with the package name and an underscore, the same pattern
        // signPackages registers.
        assertTrue(apk.getName().startsWith(RuntimeEnvironment.getApplication().getPackageName() + "_"));
        assertTrue(apk.length() > 0);
    }

    /** A package signed otherwise than the installed app is refused. */
    @Test
    public void packageWithOtherSignatureIsRefused() throws Exception {
        Intent download = startSplashWithUpdate();
        // The installed app and the archive now carry different signatures.
        signPackages(false);

        Activity activity = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        // The refusal shows as the activity finishing, so that is what is polled.
        Flows.runUntil("the refusal", activity::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private Intent startSplashWithUpdate() throws Exception {
        middleware = Middleware.start(0);
        AppConfigurator.configure(RuntimeEnvironment.getApplication());
        // The update location is overridden only once initialization has finished.
        Flows.runUntil("initialization", InitializationManager::isInitialized);
        ConfigurationManagerImpl.getInstance().put("local.APP_UPDATE_PACKAGE_LOCATION", middleware.base() + "/files/app-update.json");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The intent the splash screen starts next, expected to be the DownloadActivity one.
        return Flows.nextStarted();
    }

    /** Gives the installed app a signature, and the archives it may download the same or another one. */
    private static void signPackages(boolean same) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature("0a0b0c")};
        // The name is packageName_versionCode.apk, for example a versionCode of 5 gives the
        // package name followed by _5.apk.
        String name = app.getPackageName() + "_" + installed.versionCode + ".apk";
        for (File dir : new File[] {app.getFilesDir(), app.getExternalFilesDir(null)}) {
            // getExternalFilesDir may return null, and a missing directory is skipped.
            if (dir == null) {
                continue;
            }
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.signatures = new Signature[] {new Signature(same ? "0a0b0c" : "0d0e0f")};
            // The shadow package manager will report this package info for an archive read from
            // that path.
            shadowOf(pm).setPackageArchiveInfo(new File(dir, name).getAbsolutePath(), archive);
        }
    }
}
