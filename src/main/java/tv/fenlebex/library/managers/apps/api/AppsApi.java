package tv.fenlebex.library.managers.apps.api;

import java.util.ArrayList;

import tv.fenlebex.library.managers.apps.impl.ApplicationPackageNotFoundException;

/**
 * The apps installed on the device, the profile's favourites among them, and launching one.
 */
public interface AppsApi {

    ArrayList<AppItem> getMyApps();

    ArrayList<AppItem> getMyFavoriteApps();

    void startApp(AppItem app) throws ApplicationPackageNotFoundException;

    void addFavorite(String packageName);

    void removeFavorite(String packageName);
}
