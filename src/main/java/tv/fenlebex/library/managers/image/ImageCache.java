package tv.fenlebex.library.managers.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.Logger;

/**
 * Singleton class responsible to load and store images
 */

public class ImageCache {


    static private volatile ImageCache instance;

    /**
     * Candidate sizes requested from the server, in ascending order. The nearest*() methods depend
     * on that order.
     */
    private final int[] widths= new int[] { 32, 64, 96, 128, 192, 256, 320, 384, 512, 720, 1920 };
    private final int[] heights= new int[] { 32, 64, 96, 128, 192, 256, 320, 384, 512, 720, 1080 };

    /**
     * Created lazily by putToMemory() and set back to null by clearMemoryCache().
     */
    private LruCache<String, byte[]> memoryCache = null;

    /** Private constructor */
    private ImageCache() {
    }

    /**
     * Initialize imageLoader
     * @param context for the Android manager
     */
    private void initLoader(Context context) {
        // Runs once, while the singleton is first created and before it is assigned, with the context from
        // InitializationManager. That context must therefore exist before the first getInstance().
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300))
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPoolSize(5);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.defaultDisplayImageOptions(defaultOptions);
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(31457280);
        builder.diskCacheExtraOptions(1920, 1920, null);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(builder.build());
    }


    /**
     * Return the singleton instance of the ImageCache
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            // Lock on the Singleton-class object
            synchronized (ImageCache.class) {
                if (instance == null) {
                    // Create new Singleton instance
                    ImageCache created = new ImageCache();
                    created.initLoader(InitializationManager.getInstance().getContext());
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Load image into the specified {@link android.widget.ImageView}
     * @param imageUrl url or path where to load the image
     * @param defaultId the default android resource id to show initially for empty logos
     * @param imageView the {@link android.widget.ImageView} where image will be shown
     * @param callback the {@link tv.fenlebex.library.managers.rest.api.ImageCallback}
     * to receive change in image resource
     */

    public void loadImage(String imageUrl, int defaultId, View imageView, final ImageCallback callback) {

        Logger.debug("BitmapCache", "Image URL ===> "+imageUrl);
        // A string that is not a full URL is treated as a middleware-relative path and gets the
        // middleware address in front.
        if(imageUrl!=null && !URLUtil.isValidUrl(imageUrl)) {
            ConfigurationApi conf = ConfigurationManagerImpl.getInstance();
            imageUrl = conf.get("local.MIDDLEWARE_ADDRESS", String.class) + imageUrl;
        }
        final BitmapDrawable bd = ThemeManager.getInstance().getThemedImage(defaultId);
        // Check that the path is valid
        if (imageUrl != null && !imageUrl.contains("No image") && imageUrl.length() >= 15 ) {
            String imageSubstring = null;
            if (imageView != null) {
                // Height takes precedence over width. When both are 0, as before layout, no size
                // parameter is added.
                if (imageView.getHeight() != 0) {
                    int height = nearestHeight(imageView.getHeight());
                    imageSubstring = "h" + height;

                } else if (imageView.getWidth() != 0) {
                    final int width = nearestWidth(imageView.getWidth());
                    imageSubstring = "w" + width;

                }
            }
            if (imageSubstring!= null) {
                // Adds the size as a query parameter. A view height of 100 turns ".../a.png" into
                // ".../a.png?h128", and ".../a.png?x=1" into ".../a.png?x=1&h128".
                if (imageUrl.contains("?")) imageUrl += ("&" + imageSubstring);
                else imageUrl += ("?" + imageSubstring);
            }
            ImageLoader imageLoader = ImageLoader.getInstance();

            if (imageView instanceof ImageView ) {
                if (imageLoader.getLoadingUriForView((ImageView) imageView)!=null)
                    imageLoader.cancelDisplayTask((ImageView) imageView);
            }

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.NONE)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .showImageForEmptyUri(bd)
                    .showImageOnFail(bd)
                    .showImageOnLoading(bd)
                    .build();

            // Save the imageView  in a weak reference to avoid memory leaks
            if (imageView instanceof ImageView ) {
                ImageViewAware imageAware = new ImageViewAware((ImageView) imageView, false);
                // Load the bitmap in the background
                ImageLoader.getInstance().displayImage(imageUrl, imageAware, options, new ImageLoadListener(callback, (ImageView)imageView));
            }
            else
                imageLoader.loadImage(imageUrl, options, new ImageLoadListener(callback));

        } else {
            // Return the default image
            if (imageView instanceof ImageView)
                callback.onLoaded(bd, (ImageView)imageView);
            else
                callback.onLoaded(bd);
        }
    }

    /**
     * Returns the first width strictly greater than the given one. 100 gives 128, 128 gives 192,
     * and anything of 1920 or more is clamped to 1920.
     */
    private int nearestWidth(int width) {
        int nearestWidth = 0;

        for (int i : widths)
            if (i > width) {
                nearestWidth = i;
                break;
            }

        if (nearestWidth == 0)
            nearestWidth = widths[widths.length - 1];

        return nearestWidth;
    }

    /**
     * Same rule as nearestWidth. 100 gives 128, and 720 gives 1080. 1080 or more is clamped to
     * 1080 by the fallback, because no entry is greater than it.
     */
    private int nearestHeight(int height) {
        int nearestHeight = 0;

        for (int i : heights)
            if (i > height) {
                nearestHeight = i;
                break;
            }

        if (nearestHeight == 0)
            nearestHeight = heights[heights.length - 1];

        return nearestHeight;
    }

    /**
     * Clear the images stored in memory
     */
    public void clearMemoryCache() {
        Logger.warn("BitmapCache", "Clearing IMAGE memory cache");
        ImageLoader.getInstance().clearMemoryCache();
        if ( memoryCache != null) {
            memoryCache.evictAll();
            memoryCache = null;
        }
    }

    /**
     * Return image byte array for the specified key
     * @param key the key for the drawable to retrieve
     * @return byte[]
     */
    byte[] getFromMemory(final String key) {
        // Returns null before the first put and after clearMemoryCache().
        if ( memoryCache == null)
            return null;
        return memoryCache.get(key);
    }

    /**
     * Store a new drawable in memory cache
     * @param key of the drawable
     * @param b imageByteArray
     */
    void putToMemory(String key, byte[] b) {
        if ( memoryCache == null) {
            ActivityManager am = (ActivityManager)
                    InitializationManager.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Maximum number of cached entries
            int cacheSize = am.getMemoryClass() / 8;

            memoryCache = new LruCache<String, byte[]>(cacheSize) {
            };
        }
        memoryCache.put(key, b);
    }
}
