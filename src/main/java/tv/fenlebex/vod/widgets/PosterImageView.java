/*
 * Wraps one ImageView, center-cropped by default, in a FrameLayout whose background is a
 * transparent GradientDrawable stroked with the theme's border color. The padding makes the image
 * sit inside that stroke. setEmptyBackground swaps in a filled background, and the accessors pass
 * through to the inner image.
 */
package tv.fenlebex.vod.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Custom view implementation which draws a bordered ImageView.
 */
public class PosterImageView extends FrameLayout {

    /**
     * Created by initView, which every constructor calls, so it is set once construction finishes.
     */
    private ImageView imageView;

    public PosterImageView(Context context) {
        super(context);
        initView(context);
    }

    public PosterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PosterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.vod_item_image_border);
        background.setStroke(borderWidth, ThemeHelper.resolveColor("color-border"));
        ThemeHelper.setBackground(this, background);
        // Padding equals the stroke width so the child image does not paint over the border; for
        // example, with a 2px border the image is inset 2px on every side.
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    /**
     * The new drawable has a fill and no stroke, so the border disappears, but the padding from
     * initView remains and the image stays inset.
     */
    public void setEmptyBackground() {
        GradientDrawable background = new  GradientDrawable();
        background.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));
        ThemeHelper.setBackground(this, background);
    }

    public void setImageDrawable(BitmapDrawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
