/*
 * Checks AppsProvider against packages installed in Robolectric's shadow package manager: listing
 * them with labels, adding and removing favourites, launching one, and keeping each profile's
 * favourites under its own setting. Writes and profile switches run through Core.background; the
 * list reads run on the test thread.
 */
package tv.fenlebex.library.managers.apps.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.apps.api.AppItem;
import tv.fenlebex.library.managers.apps.api.AppsApi;
import tv.fenlebex.library.managers.storage.impl.PersistentStorage;
import tv.fenlebex.library.managers.user.impl.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppsProviderTest {

    private Core.Session session;

    /**
     * Closing the session logs out, empties the caches and restores the middleware address and the
     * profile found before.
     */
    @After
    public void logout() throws Exception {
        session.close();
    }


    @Test
    public void installedAppsAreListedMarkedAsFavouriteAndLaunched() throws Exception {
        session = Core.login();
        install("org.example.weather", "Weather");
        AppsApi apps = Core.background(AppsProvider::getInstance);

        AppItem weather = null;
        // Keeps the item with the installed package name; its label comes from the
        // nonLocalizedLabel set in install.
        for (AppItem app : apps.getMyApps()) {
            if (app.getPackageName().equals("org.example.weather")) {
                weather = app;
            }
        }
        assertEquals("Weather", weather.getLabel());

        Core.background(() -> {
            apps.addFavorite("org.example.weather");
            return null;
        });
        // Index 0 being the weather app relies on the profile having no other favourites before
        // this call.
        assertEquals("org.example.weather", apps.getMyFavoriteApps().get(0).getPackageName());

        apps.startApp(weather);
        // The shadow application records each started intent; this takes the one startApp started
        // and checks it targets the app's package.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.weather", started.getComponent().getPackageName());
        Core.background(() -> {
            apps.removeFavorite("org.example.weather");
            return null;
        });
        assertTrue(apps.getMyFavoriteApps().isEmpty());
    }

    /** A second profile keeps its own favourites: the first profile's list is not written over it. */
    @Test
    public void favouritesFollowTheProfile() throws Exception {
        // true syncs the profiles from the middleware, which makes sub-user 1002 known to
        // getSubUser below.
        session = Core.login(true);
        Core.background(() -> {
            AppsProvider.getInstance().addFavorite("org.example.news");
            // Switches profiles as a user does: connect to 1002 with its PIN, then make it active.
            UserManager.getInstance().getSubUser(1002L).connectToProfile("2468");
            UserManager.getInstance().setSubUserActive(1002L, false);
            AppsProvider.getInstance().addFavorite("org.example.radio");
            return null;
        });
        // The setting for profile 1002 holds radio alone; news, added under the first profile, was
        // not written into it.
        assertEquals("org.example.radio", Core.background(() -> PersistentStorage.getInstance().loadSetting("FAVORITE_APPS_1002")));
    }

    private static void install(String packageName, String label) {
        // Registers a package with a launcher activity, pkg.Main with an ACTION_MAIN and
        // CATEGORY_LAUNCHER filter, the pair Android matches to find launchable apps.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
