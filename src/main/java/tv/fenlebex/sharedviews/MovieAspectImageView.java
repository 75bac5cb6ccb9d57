/*
 * An image view that fixes its shape to the portrait content-options poster ratio by overriding
 * getWidthFactor of FixedAspectImageView.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.util.AttributeSet;

import tv.fasternet.stb.R;

public class MovieAspectImageView extends FixedAspectImageView {
    public MovieAspectImageView(Context context) {
        super(context);
    }

    public MovieAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieAspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected float getWidthFactor() {
        // The height is held as a float so the ratio uses float division: a 200 by 300 pixel
        // dimension pair gives about 0.667 instead of 0.
        float imageHeight = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
        return getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width) / imageHeight;
    }
}
