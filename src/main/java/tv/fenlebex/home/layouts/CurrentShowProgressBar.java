/*
 * ProgressBar whose look is built in code rather than from a theme drawable: a transparent
 * background layer under a fill in the theme's progress colour, clipped horizontally from the
 * left. Every constructor installs this drawable, and the view's own background is set to the
 * translucent theme colour that shows behind the empty part.
 */
package tv.fenlebex.home.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class CurrentShowProgressBar extends ProgressBar {
    public CurrentShowProgressBar(Context context) {
        super(context);
        setupDrawables();
    }

    public CurrentShowProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawables();
    }

    public CurrentShowProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDrawables();
    }

    private void setupDrawables() {
        final ShapeDrawable background = new ShapeDrawable();
        background.getPaint().setStyle(Paint.Style.FILL);
        background.getPaint().setColor(Color.TRANSPARENT);

        final ShapeDrawable progress = new ShapeDrawable();
        progress.getPaint().setStyle(Paint.Style.FILL);
        progress.getPaint().setColor(ThemeHelper.resolveColor("color-progress"));
        // ProgressBar sets this clip's level from progress over max on a 0 to 10000 scale. For
        // example, 15 of 60 gives level 2500, so the left quarter of the fill is drawn.
        final ClipDrawable styledProgress = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{background, styledProgress});
        // These ids let ProgressBar find which layer is the track and which one to clip as
        // progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        // CurrentNextShowAdapter's focus handler later replaces this background with transparent
        // or its own resolved colour.
        setBackgroundColor(ThemeHelper.resolveColor("color-background-transparent-light"));
        setProgressDrawable(drawable);
    }
}
