/*
 * A focusable frame that wraps one ImageView filling its area and draws a themed border while it
 * is focused, pressed or selected. Every constructor calls initView, which builds the image child
 * and the state background. Callers get the inner image through getImageView, or change its
 * scaling with setScaleType.
 */
package tv.fenlebex.promotions.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class PromoImageView extends LinearLayout {

    /**
     * The single child image, created in initView and filling the frame.
     */
    protected ImageView imageView;

    public PromoImageView(Context context) {
        super(context);
        initView(context);
    }

    public PromoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PromoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    protected void initView(Context context) {
        // Focusable so that D-pad focus can land on the frame, which switches its state background
        // to the border.
        setFocusable(true);
        imageView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        // FIT_XY stretches the picture to fill the frame without keeping its aspect ratio, until
        // setScaleType changes it.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);

        // The border width comes from a dimension resource and its colour from the theme's focus
        // colour.
        GradientDrawable focusedBorders = new GradientDrawable();
        focusedBorders.setColor(Color.TRANSPARENT);
        int border = getResources().getDimensionPixelSize(R.dimen.vod_item_image_border);
        focusedBorders.setStroke(border, ThemeHelper.resolveColor("color-focus-background"));

        ColorDrawable background = new ColorDrawable();
        background.setColor(Color.TRANSPARENT);

        // The first matching state wins, so the wildcard entry goes last and applies only when the
        // frame is not focused, pressed or selected.
        StateListDrawable shapeDrawable = new StateListDrawable();
        shapeDrawable.addState(new int[] {android.R.attr.state_focused}, focusedBorders);
        shapeDrawable.addState(new int[] {android.R.attr.state_pressed}, focusedBorders);
        shapeDrawable.addState(new int[] {android.R.attr.state_selected}, focusedBorders);
        shapeDrawable.addState(StateSet.WILD_CARD, background);
        ThemeHelper.setBackground(this, shapeDrawable);
        // Padding equal to the stroke width keeps the image inside the border so it never covers
        // it.
        setPadding(border, border, border, border);
    }

    /**
     * Forwards to the inner image, replacing the FIT_XY set in initView.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public ImageView getImageView() {
        return imageView;
    }

}
