package tv.fenlebex.library.managers.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

/** Image Load Listener class */
class ImageLoadListener implements ImageLoadingListener {

    // Listener callback
    private ImageCallback callback;
    // Save weak reference to imageView to avoid memory leaks
    private final WeakReference<ImageView> imageViewRef;
    // Set when the image was already handed over from a cache in onLoadingStarted
    private boolean deliveredEarly;

    /** Add the imageView weak reference and callback */
    ImageLoadListener(ImageCallback callback, ImageView imageView) {
        this.callback = callback;
        // The listener does not keep the view alive, so get() may return null by the time loading
        // completes.
        this.imageViewRef=new WeakReference<ImageView>(imageView);
    }

    /** Add the callback. No imageView is going to be received */
    ImageLoadListener(ImageCallback callback) {
        this.callback = callback;
        this.imageViewRef = null;
    }

    /**
     * Loading failed: notify the caller with an error
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // No cause is passed to the callback; it always receives a null Throwable.
        callback.onError(null);
    }

    /**
     * Loading complete: create a drawable from the bitmap and notify the caller with the drawable
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Both branches need the InitializationManager context to be available for Resources.
        if(deliveredEarly)
        {
            return;
        }
        if(this.imageViewRef!=null)
        {
            BitmapDrawable mDrawable = new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage);
            // This can hand the callback a null view if the view was already collected.
            callback.onLoaded(mDrawable, imageViewRef.get());
        }
        else
        {
            BitmapDrawable mDrawable = new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage);
            callback.onLoaded(mDrawable);
        }
    }

    /**
     * Loading started: if the image is already in the disk or memory cache, return that
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        deliveredEarly = false;
        // These early results use the same onLoaded variant as onLoadingComplete, which then
        // does not notify again.
        if(imageLoader.getDiskCache().get(imageUri)!=null)   {
            Bitmap b=BitmapFactory.decodeFile(imageLoader.getDiskCache().get(imageUri).getPath());
            deliverEarly(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), b));
        }
        else if(imageLoader.getMemoryCache().get(imageUri)!=null)   {
            deliverEarly(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), imageLoader.getMemoryCache().get(imageUri)));
        }
    }

    /** Hand a cached drawable to the callback, with the view when one was given */
    private void deliverEarly(BitmapDrawable drawable) {
        deliveredEarly = true;
        if(this.imageViewRef!=null) {
            callback.onLoaded(drawable, imageViewRef.get());
        } else {
            callback.onLoaded(drawable);
        }
    }

    /**
     * Loading cancelled: nothing to do
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
