package tv.fenlebex.library.managers.rest.api;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Callback for the result of loading an image.
 */
public abstract class ImageCallback {

    /**
     * Called with the loaded image.
     *
     * @param drawable Loaded image
     */
    public void onLoaded(BitmapDrawable drawable) {
    }

    /**
     * Called with the loaded image and the view it belongs to.
     *
     * @param drawable  Loaded image
     * @param imageView ImageView for the drawable
     */
    public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
    }

    /**
     * Called when loading the image failed.
     *
     * @param exception The failure that occurred while loading the image.
     */
    public void onError(Throwable exception) {
    }
}
