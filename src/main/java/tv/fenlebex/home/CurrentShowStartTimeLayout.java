/*
 * Draws a LinearLayout on a solid themed background whose corners on one side are rounded to half
 * the view's height, giving a pill-shaped end. The drawable is created once after inflation, and
 * its corner radii are recomputed on every size change. The rounded side flips with the layout
 * direction.
 */
package tv.fenlebex.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * Extension of the regular layout to provide easy rounded edges.
 */
public class CurrentShowStartTimeLayout extends LinearLayout {
    private GradientDrawable background;

    public CurrentShowStartTimeLayout(Context context) {
        super(context);
    }

    public CurrentShowStartTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentShowStartTimeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = new GradientDrawable();
        background.setColor(ThemeHelper.resolveColor("color-meta-ribbon"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(DeviceUtils.isRtl()) {
            // Radii come in x/y pairs from top-left clockwise, so right-to-left layout rounds the
            // left corners and the other branch rounds the right ones; height 40 gives radius 20.
            background.setCornerRadii(new float[] {h/2, h/2, 0,0,0,0, h/2, h/2});
        } else{

            background.setCornerRadii(new float[] {0, 0, h/2,h/2,h/2,h/2, 0, 0});
        }
        ThemeHelper.setBackground(this, background);
    }
}
