package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds the image of the current show on the dashboard, filling the layout. Its selected state
 * reaches the image, so a selector drawn on it follows the item's focus.
 */
public class CurrentShowImageLayout extends FrameLayout {

    private final ImageView imageView;

    private boolean imageLoaded = false;

    public CurrentShowImageLayout(Context context) {
        this(context, null);
    }

    public CurrentShowImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCurrentShowBitmap(BitmapDrawable bitmap) {
        imageView.setImageDrawable(bitmap);
        imageLoaded = true;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void resetImage() {
        imageView.setImageDrawable(null);
        imageLoaded = false;
    }
}
