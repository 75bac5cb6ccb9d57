/*
 * Lists the apps installed on the Android device for the user and keeps a per-profile set of
 * favorite package names. Favorites are stored in PersistentStorage as one comma-joined string
 * under a key built from the current profile ID. init loads them once, and getInstance rebuilds
 * the instance when the current profile's key no longer matches the loaded one. getMyApps marks
 * each app as a favorite from this list, and getMyFavoriteApps filters its result. addFavorite and
 * removeFavorite change the list, write it back and dispatch MY_FAVORITE_APPS_CHANGED.
 */
package tv.fenlebex.library.managers.apps.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.managers.apps.api.AppItem;
import tv.fenlebex.library.managers.apps.api.AppsApi;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.impl.PersistentStorage;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class AppsProvider implements AppsApi
{
	/** The tag to use when printing log messages */
	private static String logTag = "MyAppsProvider";

	/**
	 * Loaded in init for the profile current then, and loaded anew by getInstance once another
	 * profile is current.
	 */
	private static ArrayList<String> favoritePackages;

	/** The key that favoritePackages was loaded under. */
	private static String favoritesKey;

	/**
	 * Shared with favoritePackages and favoritesKey, and guarded by the synchronized init and
	 * getInstance.
	 */
	private static AppsApi instance;

	private AppsProvider()
	{
	}

	public static synchronized void init()
	{
		if (instance == null)
		{
			Logger.debug(logTag, "Initialization is now in progress...!!!");

			instance = new AppsProvider();

			try
			{
				// If no user is logged in, the key is left unchanged and the favorites start
				// empty.
				favoritesKey = getFavoritesKey();
				String props = PersistentStorage.getInstance().loadSetting(favoritesKey);
				if (props != null)
				{
					favoritePackages = new ArrayList<>(Arrays.asList(props.split(",")));
				}
			}
			catch (NoUserLoggedInException e)
			{
				Logger.error(logTag, "Cannot fetch favorite packages since no user logged in ATM");
			}

			if (favoritePackages == null)
			{
				favoritePackages = new ArrayList<>();
			}
		}
	}

	public static synchronized AppsApi getInstance()
	{
		try
		{
			// After a profile switch, the new profile's favorites replace the old ones.
			if (instance != null && !getFavoritesKey().equals(favoritesKey))
			{
				instance = null;
				favoritePackages = null;
			}
		}
		catch (NoUserLoggedInException e)
		{
			Logger.error(logTag, e);
		}

		if (instance == null)
		{
			init();
		}

		return instance;
	}

	/**
	 * This class represents an App entity that is potentially installed on this system
	 */
	class AppInfo
	{
		private String appLabel;
		private String packageName;
		private Drawable icon;

		String getLabel()
		{
			return appLabel;
		}

		String getPackageName()
		{
			return packageName;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		AppInfo(String label, String packageName, Drawable icon)
		{
			appLabel = label;
			this.packageName = packageName;
			this.icon = icon;
		}
	}

	/**
	 * This method gets the list of the apps that are currently installed on this device.
	 * 
	 * @param includeSystemApps
	 *            If true includes also system apps. If false only non-system apps.
	 * @return ArrayList with the App(s) installed.
	 */
	private ArrayList<AppInfo> getInstalledApps(boolean includeSystemApps)
	{
		ArrayList<AppInfo> installedAppsList = new ArrayList<>();
		PackageManager packageManager = InitializationManager.getInstance().getContext().getPackageManager();
		List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(
				PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);

		for (int i = 0; i < installedApps.size(); i++)
		{
			ApplicationInfo applicationInfo = installedApps.get(i);
			// An app counts as a system app when its flags contain FLAG_SYSTEM.
			if (includeSystemApps || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
			{
				installedAppsList.add(new AppInfo(applicationInfo.loadLabel(packageManager).toString(), applicationInfo.packageName,
						applicationInfo.loadIcon(packageManager)));
			}
		}

		return installedAppsList;
	}

	/**
	 * @see tv.fenlebex.library.managers.apps.api.AppsApi#getMyApps()
	 */
	@Override
	public ArrayList<AppItem> getMyApps()
	{
		Logger.debug(logTag, "getMyApps called");

		ArrayList<AppItem> apps = new ArrayList<>();

		ArrayList<AppInfo> installedApps = getInstalledApps(false);

		// get the name of the current package and skip that app.
		String myPackageName = InitializationManager.getInstance().getContext().getApplicationContext().getPackageName();

		for (AppInfo appinfo : installedApps)
		{
			// skip current app, we do not add it into the package list
			if (appinfo.getPackageName().equalsIgnoreCase(myPackageName))
			{
				Logger.info(logTag, "getMyApps: skipping current app");
				continue;
			}

			apps.add(new AppItem(appinfo.getIcon(), appinfo.getLabel(), appinfo.getPackageName(),
					favoritePackages.contains(appinfo.getPackageName())));
		}

		Logger.debug(logTag, "getMyApps returns apps: " + apps.size());

		// sort apps
		Collections.sort(apps, new Comparator<AppItem>()
		{
			@Override
			public int compare(AppItem lhs, AppItem rhs)
			{
				return lhs.getLabel().compareTo(rhs.getLabel());
			}
		});

		return apps;
	}

	/**
	 * @see tv.fenlebex.library.managers.apps.api.AppsApi#getMyFavoriteApps()
	 */
	@Override
	public ArrayList<AppItem> getMyFavoriteApps()
	{
		Logger.debug(logTag, "getMyFavoriteApps called");
		// Built on getMyApps, so favorites keep its label order and exclude system apps and the
		// hosting app.
		List<AppItem> favoriteApps = CollectionUtils.filter(getMyApps(), new Predicate<AppItem>()
		{
			@Override
			public boolean apply(AppItem item)
			{
				return item.isFavorite();
			}
		});

		Logger.debug(logTag, "getMyFavoriteApps returns apps: " + favoriteApps.size());

		return (ArrayList<AppItem>) favoriteApps;
	}

	/**
	 * @see tv.fenlebex.library.managers.apps.api.AppsApi#startApp(tv.fenlebex.library.managers.apps.api.AppItem)
	 */
	@Override
	public void startApp(AppItem app) throws ApplicationPackageNotFoundException
	{
		Logger.debug(logTag, "Starting app: " + app.toString());

		Context context = InitializationManager.getInstance().getContext();

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		// A package without a launchable activity gives a null intent and raises
		// ApplicationPackageNotFoundException.
		if (launchIntent != null)
		{
			context.startActivity(launchIntent);
		}
		else
		{
			throw new ApplicationPackageNotFoundException();
		}
	}

	/**
	 * @see tv.fenlebex.library.managers.apps.api.AppsApi#addFavorite(java.lang.String)
	 */
	@Override
	public void addFavorite(String packageName)
	{
		// No duplicate check: a package added twice is stored twice, and removeFavorite then drops
		// only one copy.
		favoritePackages.add(packageName);

		try
		{
			// The in-memory list changes even when no user is logged in; only the write to storage
			// is skipped.
			PersistentStorage.getInstance().storeSetting(getFavoritesKey(), StringUtils.join(favoritePackages, ","));
		}
		catch (NoUserLoggedInException e)
		{
			Logger.error(logTag, e);
		}

		EventBus.getInstance().dispatch(ManagerEvent.MY_FAVORITE_APPS_CHANGED);
	}

	/**
	 * @see tv.fenlebex.library.managers.apps.api.AppsApi#removeFavorite(java.lang.String)
	 */
	@Override
	public void removeFavorite(String packageName)
	{
		favoritePackages.remove(packageName);

		try
		{
			PersistentStorage.getInstance().storeSetting(getFavoritesKey(), StringUtils.join(favoritePackages, ","));
		}
		catch (NoUserLoggedInException e)
		{
			Logger.error(logTag, e);
		}

		// Dispatched even if the package was not in the list.
		EventBus.getInstance().dispatch(ManagerEvent.MY_FAVORITE_APPS_CHANGED);
	}

	private static String getFavoritesKey() throws NoUserLoggedInException
	{
		// Throws NoUserLoggedInException when no profile is current.
		return "FAVORITE_APPS_" + UserManager.getInstance().getCurrentProfile().getProfileId();
	}
}
