/*
 * Seek bar that builds its own square thumb and three-layer track once inflation finishes. Hiding
 * the thumb repaints it transparent instead of removing it, and thumbVisible records which color
 * it has. A touch listener ties the two flags together: when the thumb is allowed, a touch first
 * shows it, and a touch is consumed exactly while the thumb stays hidden.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.layouts.drawable.ProgressBackground;
import tv.fasternet.stb.R;

public class VideoSeekBar extends AppCompatSeekBar
{
    private ShapeDrawable thumbDrawable;
    private boolean thumbVisible = true;
    /**
     * Starts false, so until setThumbAllowedToBeVisible(true) a touch never reveals the thumb.
     */
    private boolean thumbAllowedToBeVisible = false;
    private int progressColor;
    /**
     * Thumb offset the superclass had before the custom thumb replaced it.
     */
    private int implicitSeekBarPadding;

    public VideoSeekBar(Context context)
    {
        super(context);
    }

    public VideoSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        init();
    }

    /**
     * Runs only from onFinishInflate, so a VideoSeekBar built in code without inflation keeps the
     * default thumb, track and touch handling.
     */
    private void init()
    {
        Logger.info("VideoSeekBar", "init");

        initThumb();

        initProgressDrawable();

        setOnTouchListener(touchListener);
    }

    /**
     * Reads getThumbOffset before setThumb, because AbsSeekBar's setThumb recomputes the offset
     * from the new thumb's width.
     */
    private void initThumb()
    {
        // Determine how much the progress bar is indented compared to the clip location
        this.implicitSeekBarPadding = super.getThumbOffset();

        // Define thumb visuals
        this.progressColor = ThemeHelper.resolveColor("color-progress");
        this.thumbDrawable = new ShapeDrawable(new RectShape());
        this.thumbDrawable.getPaint().setColor(this.progressColor);
        final int thumbSize = getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_thumb_gross_size);
        this.thumbDrawable.setIntrinsicHeight(thumbSize);
        this.thumbDrawable.setIntrinsicWidth(thumbSize);

        setThumb(this.thumbDrawable);
    }

    public int getImplicitSeekBarPadding()
    {
        return this.implicitSeekBarPadding;
    }

    /**
     * Layers draw in array order: the background first, then the primary and secondary
     * ClipDrawables, which are clipped horizontally from the left by the progress levels.
     */
    private void initProgressDrawable()
    {
        ProgressBackground progressBackground = new ProgressBackground();
        // Both clip layers wrap this one ColorDrawable, so primary and secondary progress share a
        // single color.
        ColorDrawable progressDrawable = new ColorDrawable(ThemeHelper.resolveColor("color-progress"));
        ClipDrawable primary = new ClipDrawable(
                progressDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        ClipDrawable secondary = new ClipDrawable(
                progressDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        Drawable[] drawables = {progressBackground, primary, secondary};

        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // These ids tell the seek bar which layer to clip for progress and which for secondary
        // progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        layerDrawable.setId(2, android.R.id.secondaryProgress);

        setProgressDrawable(layerDrawable);
    }

    /**
     * Show the thumb
     */
    public void showThumb()
    {
        // Repaints only on a hidden-to-shown change, so repeated calls leave the paint untouched.
        if (!this.thumbVisible) {
            this.thumbDrawable.getPaint().setColor(this.progressColor);
            this.thumbVisible = true;
        }
    }

    public void hideThumb()
    {
        if (this.thumbVisible) {
            // The drawable stays set and keeps its size, so thumb bounds stay valid for callers
            // that position views on them while it is hidden.
            this.thumbDrawable.getPaint().setColor(Color.TRANSPARENT);
            this.thumbVisible = false;
        }
    }

    /**
     * Returns the custom ShapeDrawable, which is null until inflation has finished.
     */
    @Override
    public Drawable getThumb()
    {
        return this.thumbDrawable;
    }

    /**
     * Set whether the thumb may be shown when the seek bar is touched
     *
     * @param thumbAllowedToBeVisible true if the thumb may be shown
     */

    public void setThumbAllowedToBeVisible(boolean thumbAllowedToBeVisible) {
        this.thumbAllowedToBeVisible = thumbAllowedToBeVisible;
    }

    public boolean getIsThumbAllowedToBeVisible()
    {
        return this.thumbAllowedToBeVisible;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        // Example: with the thumb hidden but allowed, the touch shows it and returns false, so the
        // seek bar handles the drag; when not allowed, a hidden thumb stays hidden and returning
        // true keeps the touch from the seek bar.
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Show the thumb on touch if it is allowed to be visible
            if (VideoSeekBar.this.thumbAllowedToBeVisible) {
                showThumb();
            }

            // Consume the touch while the thumb is hidden
            return !thumbVisible;
        }
    };
}
