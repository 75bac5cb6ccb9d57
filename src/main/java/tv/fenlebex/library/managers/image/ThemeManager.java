/*
 * Supplies theme values, font paths and images for the app, layering a per-region theme downloaded
 * as a zip over an in-app default. A single instance is created under the class lock and restored
 * from "themeManager.data" when present; otherwise it is built from the raw resource
 * default_theme_json. Every put and each refresh callback writes the instance back to that file.
 * loadProfileTheme deletes other region folders, downloads the current region's zip, extracts it
 * and hands the text of its theme.json to refreshFromJson, remembering the folder in themeDir.
 * Image lookups then prefer a PNG or 9-patch in that folder named after the resource entry, fall
 * back to the packaged resource, and getThemedImage keeps PNG bytes in the ImageCache memory store
 * keyed by resource id.
 */
package tv.fenlebex.library.managers.image;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.managers.base.ExpiringConfigStore;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.theme.api.ThemeProvider;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.Logger;

public class ThemeManager extends ExpiringConfigStore implements RefreshCallback, ThemeProvider {
	
	/**
	 * Volatile so that the unlocked read in getInstance sees the object that initialize published.
	 */
	private static volatile ThemeManager instance;
	private static final String tag = ThemeManager.class.getSimpleName();

	/**
	 * Set by initialize before any instance exists and passed by loadProfileTheme to
	 * ThemeDownloader; it stays null until initialize runs.
	 */
	private static String dpiBucket = null;

	
	/**
	 * The last theme JSON text read, either the bundled default or a downloaded theme.json.
	 */
	private String themeJson;
	/**
	 * Folder of the extracted theme, ending in a separator because image lookups append file names
	 * to it directly; it stays null until applyTheme finds a theme.json.
	 */
	private String themeDir;
	
	
	/**
	 * Runs only when no stored copy was found, and seeds the values from the bundled default JSON.
	 */
	private ThemeManager() {
		loadDefaultTheme();
	}
	
	private String getThemeDir() {
		return themeDir;
	}
	
	/**
	 * Creates the singleton. It picks the density bucket first, because the
	 * constructor and later theme downloads use it. For example, a density of 2.625 falls in
	 * "xhdpi", since it is at least 2.0 but below 3.0. If there is no context or the activity is
	 * finishing, instance stays null.
	 */
	public static synchronized void initialize() {
		if (instance == null) {

			// Set before the context checks, so an early return still leaves a bucket for later
			// downloads.
			dpiBucket = "hdpi";  //default
			Context context = InitializationManager.getInstance().getContext();
			if (context == null) {
				return;
			}
			if (context instanceof Activity && ((Activity) context).isFinishing()) {
				return;
			}
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			double density = displayMetrics.density;

			if (density >= 4.0) {
				dpiBucket = "xxxhdpi";
			} else if (density >= 3.0) {
				dpiBucket = "xxhdpi";
			} else if (density >= 2.0) {
				dpiBucket = "xhdpi";
			} else if (density >= 1.5) {
				dpiBucket = "hdpi";
			} else if (density >= 1.0) {
				dpiBucket = "mdpi";
			} else {
				dpiBucket = "ldpi";
			}

			Logger.info(tag, "Theme manager not initialized... Initialization is now in progress...!!!");
			// When a stored copy is found, the constructor is not called here, so loadDefaultTheme
			// does not run and the saved values stand as stored.
			ThemeManager themeManager = (ThemeManager) loadFromStorage("themeManager.data");
			if (themeManager != null) {
				Logger.info(tag, "Theme manager created from file");
				instance = themeManager;
			}
			else {
				Logger.info(tag, "Theme manager new initialization");
				instance = new ThemeManager();
			}
		}
	}

	/**
	 * The null check here is unsynchronized, but initialize re-checks it under the class lock.
	 * Callers may still get null when no usable context exists.
	 */
	public static ThemeProvider getInstance() {
		if (instance == null) {
			initialize();
		}
		return instance;
	}
	
	@Override
	public void put (Object key, Object value) {
		// Each put writes the whole object to storage, so a run of puts writes the file once per
		// key.
		super.put(key, value);
		saveConfig();
	}

	@Override
	public <T> T get(Object key, Class<T> clazz) throws IllegalArgumentException {

		// Only String lookups are served; any other class logs the caller's stack trace and
		// returns null rather than throwing.
		if (clazz != String.class) {
			Logger.error(tag, "NON-STRING GET NOT SUPPORTED!");
			Logger.error(tag, Log.getStackTraceString(new Exception()));
			return null;
		}

		Object object =  super.get(key);
		// A missing key throws, so scaleFontSize and getFontPath throw IllegalArgumentException
		// when "font-family" is not set.
		if (object == null) throw new IllegalArgumentException("Key dees not exist! Key = " + key);
		return clazz.cast(object);
	}
	
	@Override
	public boolean containsKey(Object key) {
		// A key counts as present if it is stored, or if a drawable named "theme_"+key or named
		// the key itself exists in the package; for "logo" that is the stored key "logo", drawable
		// theme_logo or drawable logo. The last check needs key to be a String.
		return super.containsKey(key) || getDrawableId(getThemeKey(key)) > 0 || getDrawableId((String)key) > 0;
	}
	
	private int getDrawableId(String drawableName) {
		Context context = InitializationManager.getInstance().getContext();
		// getIdentifier returns 0 when no drawable has that name, which is why callers test for a
		// value above 0.
		return context.getResources().getIdentifier(drawableName , "drawable", context.getPackageName());
	}


	protected void saveConfig() {
		saveToStorage(this, "themeManager.data");
	}
	
	@Override
	public void onFinished() {
		// Save errors are logged rather than passed back to whoever reported the refresh.
		try {
			saveConfig();
		}
		catch (Exception e){
			Logger.error(tag, "Exception when try to save configuration changes: ", e);
		}

	}

	@Override
	public void onSucceeded() {
		try {
			saveConfig();
		}
		catch (Exception e){
			Logger.error(tag, "Exception when try to save configuration changes: ", e);
		}
	}

	/******************* Scale font size ********************************************************************/
	@Override
	public int scaleFontSize(int fontSize) {
		// Matches the family name with exact case, unlike getFontPath, which lower-cases it. For
		// 20, CaesarDressing gives round(22.0) = 22; for 15, dejavuserif gives round(13.5) = 14.
		String fontFamily = ThemeManager.getInstance().get("font-family", String.class);
		switch (fontFamily) {
			case "CaesarDressing":
				return (int) Math.round(fontSize * 1.1);
			case "dejavuserif":
				return (int) Math.round(fontSize * 0.9);
		}
		return fontSize;
	}


	/***************** Get fontpath **********************************************************************/

	@Override
	public String getFontPath(ThemeFontKey key) {

		// Lower-cased so any stored casing matches; "Roboto" with LIGHT gives
		// "fonts/roboto-light.ttf".
		String fontFamily = ThemeManager.getInstance().get("font-family", String.class).toLowerCase();
		String result = fontFamily;

		switch (fontFamily) {

			case "roboto":
				switch (key) {
					case BOLD:
					case SEMI_BOLD:
						result += "-bold";
						break;
					case LIGHT:
						result += "-light";
						break;
					case THIN:
						result += "-thin";
						break;
					case REGULAR:
					default:
						result += "-regular";
						break;
				}
				break;

			// These two families have no light or thin variant here, so LIGHT on "lato" gives
			// "fonts/lato-regular.ttf".
			case "opensans":
			case "lato":
				switch (key) {
					case SEMI_BOLD:
						result += "-semibold";
						break;
					case BOLD:
						result += "-bold";
						break;
					default:
						result += "-regular";
						break;
				}
				break;

			case "caesardressing":
				switch (key) {
					case BOLD:
					case SEMI_BOLD:
					case LIGHT:
					case THIN:
					case REGULAR:
					default:
						result += "-regular";
						break;
				}
				break;
			case "dejavuserif":
				switch (key) {
					case BOLD:
						result += "-bold";
						break;
					case SEMI_BOLD:
					case LIGHT:
					case THIN:
					case REGULAR:
					default:
						result += "-regular";
						break;
				}
				break;
			// A family such as "Arial" therefore yields "fonts/arial.ttf".
			default:
				// unknown font family: no weight suffix
				break;
		}
		return "fonts/"+ result+ ".ttf";
	}



	/***************** Set json theme to themeManager  **********************************************************************/


	private String getThemeKey(Object key) { return "theme_"+key; }


	@Override
	public boolean loadProfileTheme(UserProfile userProfile) {
		boolean themeRegionSupport = false;

		try{
			// If the key is missing, the exception is logged and region support stays false.
			themeRegionSupport = ConfigurationManagerImpl.getInstance().get("local.THEME_REGION_SUPPORT", Boolean.class);
		} catch (IllegalArgumentException iae) {
			Logger.error(tag, iae);
		}

		Context context = InitializationManager.getInstance().getContext();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return false;
		}

		// getDir creates the private "theme" folder if it does not exist yet.
		File themeFolder = context.getDir( "theme", Context.MODE_PRIVATE);
		String themeBaseDir = themeFolder.getAbsolutePath();
		if (!themeBaseDir.endsWith(File.separator)) {
			themeBaseDir += File.separator;
		}
		// The folder and theme name are the profile's region id, or "default" when there is no
		// profile.
		String theme =  userProfile != null ? String.valueOf(userProfile.getRegionId()) : "default";

		//delete obsolete downloaded theme
		File dir = new File(themeBaseDir);
		// Every subdirectory whose name differs from the current theme, ignoring case, is deleted
		// with its contents; plain files at this level are kept.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory() ) {
					continue;
				}
				if (file.getName().equalsIgnoreCase(theme)) {
					continue;
				}
				Logger.debug(tag, "Removing obsolete theme folder "+ file.getName());
				String fileList[] = file.list();
				if (fileList != null) {
					for (String s : fileList) {
						deleteTree(new File(file, s));
					}
				}
				file.delete();
			}
		}

		String themePath = themeBaseDir + theme + File.separator;

		// download() returns its result directly, and applyTheme extracts and loads it right
		// after, on the same thread.
		ThemeDownloader downloader = new ThemeDownloader(themePath, theme, dpiBucket, themeRegionSupport);
		DownloadResult result = downloader.download();
		applyTheme(result, themePath);
		// Images cached under the previous theme are dropped so getThemedImage reads the new
		// files.
		ImageCache.getInstance().clearMemoryCache();

		// Returns true even when the download or extraction failed; false comes only when the
		// activity is finishing.
		return true;
	}

	/**
	 * themePath is a directory path ending in a separator. If the download fails, a theme.json left
	 * from an earlier extraction is still applied.
	 */
	private void applyTheme(DownloadResult result, String themePath) {
		Context context = InitializationManager.getInstance().getContext();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}

		// A null result counts as a failed download and is logged under the theme name "ERROR".
		boolean success 	= result != null && result.isDownloaded();
		String themeName 	= result != null ? result.getThemeName() : "ERROR";
		String file			= result != null ? result.getPath() : null;
		if (success) {
			try {
				// Extraction errors are logged, and the code still goes on to use any theme.json
				// already on disk.
				unzip(new File(file), new File(themePath));
			} catch (IOException e) {
				Logger.error(tag, e);
			}
		}

		file = themePath +"theme.json";
		File f = new File(file);
		if (f.exists()) {
			Logger.debug(tag, "Using theme from "+ file);
			try {
				themeJson = DateUtils2.readStream(new FileInputStream(f));
				themeDir = themePath;
				// themeJson and themeDir are set on this object, but the refresh goes through the
				// singleton; both are the same object once initialize has stored instance.
				instance.refreshFromJson(null, themeJson, true, false, instance);
				Logger.debug(tag, "Now using theme: " + themeName + ", location: " + themePath);
			} catch (IOException e) {
				Logger.error(tag, "Initialize theme manager from local json file " + f + " failed: ", e);
			}
		}
		else {
			Logger.debug(tag, "Theme file: "+ f +"doesn't exist");
		}

	}
	
	private void loadDefaultTheme() {
		Context context = InitializationManager.getInstance().getContext();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		Logger.debug(tag, "Using IN-APP theme");
		String jsonFile = "default_theme_json";
		// getIdentifier returns 0 when the raw resource is absent, which leaves the manager
		// without default values.
		int identifier = context.getResources().getIdentifier(jsonFile, "raw", context.getPackageName());
		if (identifier > 0) {
			try (InputStream stream = context.getResources().openRawResource(identifier)) {
				themeJson = DateUtils2.readStream(stream);
				// Passes this rather than instance, because the constructor runs before initialize
				// assigns instance.
				refreshFromJson(null, themeJson, true, false, this);
			} catch (IOException e) {
				Logger.error(tag, "Initialize theme manager from local json file " + jsonFile + " failed: ", e);
			}
		}
	}
	/**
	 * Recursively deletes every file under dir except those named like the zip, ignoring case, so
	 * a downloaded archive kept inside the target folder survives; directories themselves stay.
	 */
	private static void deleteObsolete(File dir, String zip) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().equalsIgnoreCase(zip)) {
						continue;
					}
					deleteObsolete(file, zip);
				}
			}
		}
		if (dir.isFile()) {
			dir.delete();
		}
	}

	/**
	 * Depth-first, so children go before their parent, because File.delete removes only empty
	 * directories.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		f.delete();
	}
	
	private void unzip(File zip, File toDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(zip)));
		
		// Old files are cleared before extracting, so files left out of a newer theme do not
		// linger.
		if (toDir.exists()) {
			deleteObsolete(toDir, zip.getName());
		}
		
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			// The trailing separator keeps a sibling like "/x/50" from passing the prefix test for
			// "/x/5"; an entry "../6/a.png" resolves to /x/6/a.png, lacks the prefix /x/5/ and is
			// skipped.
			String targetDirPath = toDir.getCanonicalPath() + File.separator;
			while((entry = zis.getNextEntry()) != null) {
				
				File file = new File(toDir, entry.getName());
				// skip entries that would be written outside the target folder
				if (!file.getCanonicalPath().startsWith(targetDirPath)) {
					continue;
				}
				// For file entries the parent folder is created, since an archive may list files
				// without separate directory entries.
				File dir = entry.isDirectory() ? file : file.getParentFile();
				
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				}
				if (entry.isDirectory())
					continue;
				FileOutputStream fos = new FileOutputStream(file);
				try {
					Logger.debug(tag, "unzipping " + file.getAbsolutePath());
					int count;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so this loop copies one file.
					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}

				}
				catch (Exception e) {
					Logger.debug(tag, "exception when unzipping " + file.getAbsolutePath()+" , "+ file.getName() +" , " + e.getMessage());
					// A partly written file is removed, and extraction continues with the next
					// entry.
					file.delete();
				}
				finally {
					fos.close();
				}
			}
		} finally {
			zis.close();
		}

	}
	
	
	/**
	 * An ImageType value is a theme attribute: the app's theme (the manifest's) names the drawable
	 * it stands for. A drawable id is returned as it is.
	 */
	private static int resolveImageType(Context context, int resId) {
		// A zero app theme means the manifest names none, so attributes cannot be resolved and
		// resId comes back unchanged.
		int appTheme = context.getApplicationInfo().theme;
		if (appTheme != 0 && "attr".equals(context.getResources().getResourceTypeName(resId))) {
			Resources.Theme theme = context.getResources().newTheme();
			theme.applyStyle(appTheme, true);
			TypedValue value = new TypedValue();
			// Passing true follows references, so value.resourceId is the final drawable rather
			// than another attribute.
			if (theme.resolveAttribute(resId, value, true)) {
				return value.resourceId;
			}
		}
		return resId;
	}

	@Override
	public Drawable getThemedDrawable(int resId) {
		Context context = InitializationManager.getInstance().getContext();

		if (resId == 0 || context == null) {
			return null;
		}

		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}


		resId = resolveImageType(context, resId);

		// Theme files are named after the entry name, so R.drawable.ic_logo is looked up as
		// ic_logo.png, then ic_logo.9.png.
		String entryName = context.getResources().getResourceEntryName(resId);
		try {
			String path = getThemeDir() + entryName +".png";
			if (new File(path).exists()) {
				return Drawable.createFromPath(path);
			}

			path = getThemeDir() + entryName +".9.png";
			if (new File(path).exists()) {
				return Drawable.createFromPath(path);
			}

		} catch (Exception e) {
			Logger.error(tag, e);
		}

		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}

		// The packaged drawable is used when no theme file exists or the file lookup threw.
		return context.getResources().getDrawable(resId);
	}

	@Override
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight) {
        //get the original width and height
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
		float multiple = ((float) newHeight) / height;
        matrix.postScale(multiple, multiple);

        // Filtering off means nearest-neighbour sampling during the scale.
        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

    }

    private BitmapDrawable decodeDrawable(final Resources resources, final byte[] data) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,  ThemeManager.createDecodeOptions());
        return createBitmapDrawable(resources, bitmap);
    }

    private BitmapDrawable createBitmapDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }

    private byte[] readFileBytes(final String filePath) throws IOException { //TODO support for large image
        final RandomAccessFile file = new RandomAccessFile(filePath,"r");
        try {
            // The whole file is read into one array sized by its length.
            final byte[] data = new byte[(int)file.length()];
            file.read(data);
            return data;
        } finally {
            file.close();
        }
    }

    private static BitmapFactory.Options createDecodeOptions() {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        decodeOptions.inDither = true;
        // inScaled false keeps the stored pixel size instead of scaling for screen density, and
        // ARGB_8888 keeps full colour and alpha.
        decodeOptions.inScaled = false;
        return decodeOptions;
    }
    
	@Override
	public BitmapDrawable getThemedImage(int resId) {
		Context context = InitializationManager.getInstance().getContext();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		if (resId == 0 || context == null) {
			return null;
		}
		resId = resolveImageType(context, resId);
		// The key uses the resolved id, so an attribute and the drawable it names share one cache
		// entry.
		String key = "THEME_IMAGE_" + resId;
		byte[] data = ImageCache.getInstance().getFromMemory(key);
		final Resources resources = context.getResources();
		String entryName = resources.getResourceEntryName(resId);
		if (data != null) {
			// Cached bytes are decoded again on each call, so each caller gets its own Bitmap.
			return decodeDrawable(resources, data);
		}
		Bitmap bitmap;
		
		String path = null;
		try {
			path = getThemeDir() + entryName +".png";
			if (!new File(path).exists()) {
				path = null;
			}
			if (path == null) {
				path = getThemeDir() + entryName +".9.png";
				if (!new File(path).exists()) {
					path = null;
				}
			}
		} catch (Exception e) {
			Logger.error(tag, e);
		}
		if (path != null) {
			try {
				data  = readFileBytes(path);
				ImageCache.getInstance().putToMemory(key, data);
                
				return decodeDrawable(resources, data);
			} catch (Exception e) {
				Logger.error(tag, e);
			}
		}
		
		// Reached when there is no theme file or reading it failed; the packaged resource is
		// decoded with the same options.
		bitmap = BitmapFactory.decodeResource(resources, resId, createDecodeOptions());
		if(bitmap==null){
			Logger.error(tag,"getThemedImage BitmapDrawable " + resId + " decode failed");
			return null;
		}
		
		
        
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap is re-encoded as PNG so the next call is served from the memory cache; PNG is
		// lossless, so quality 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		data = stream.toByteArray();
		ImageCache.getInstance().putToMemory(key, data);

        // The first call returns the bitmap it decoded here; later calls decode the cached PNG
        // bytes instead.
        return createBitmapDrawable(resources, bitmap);
	}

}
