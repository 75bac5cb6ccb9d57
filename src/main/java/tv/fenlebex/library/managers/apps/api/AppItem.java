/*
 * Pairs an installed app's icon, label and package name with a favourite flag, which is the only
 * field that can change; the banner is not stored but looked up from the package manager each time
 * it is asked for.
 */
package tv.fenlebex.library.managers.apps.api;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

/**
 * An installed app shown in My Apps.
 */
public class AppItem {

    private final Drawable icon;

    private final String label;

    private final String packageName;

    private boolean favorite;

    public AppItem(Drawable icon, String label, String packageName, boolean favorite) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.favorite = favorite;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The TV banner the app declares, or null when it has none.
     */
    public Drawable getBanner() {
        // Reads the banner through the context held by the InitializationManager singleton, on
        // every call, with no caching.
        try {
            return InitializationManager.getInstance().getContext().getPackageManager().getApplicationBanner(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return "AppItem [label: " + label + ", packageName: " + packageName + ", favorite: " + favorite + "]";
    }
}
