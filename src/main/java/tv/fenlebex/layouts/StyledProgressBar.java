/*
 * Replaces the progress bar's drawable with a flat fill in the theme's progress color. Every
 * constructor builds it in code, so all inflation paths get the same look.
 */
package tv.fenlebex.layouts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class StyledProgressBar extends ProgressBar {

    public StyledProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupProgressDrawable();
    }

    public StyledProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupProgressDrawable();
    }

    public StyledProgressBar(Context context) {
        super(context);
        setupProgressDrawable();
    }

    private void setupProgressDrawable() {
        ShapeDrawable bgProgress = new ShapeDrawable();
        bgProgress.getPaint().setStyle(Paint.Style.FILL);
        bgProgress.getPaint().setColor(getResources().getColor(R.color.transparent));
        ShapeDrawable progressShape = new ShapeDrawable();
        progressShape.getPaint().setStyle(Paint.Style.FILL);
        progressShape.getPaint().setColor(ThemeHelper.resolveColor("color-progress"));
        // A left-gravity horizontal ClipDrawable shows only the share of its shape given by its
        // level (0 to 10000), so the fill grows from the left as progress rises; at half progress
        // the left half is drawn.
        Drawable currProgress = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        setProgressDrawable(new LayerDrawable(new Drawable[]{currProgress, bgProgress}));
    }
}
