/*
 * Base for the small icon buttons of an info bar: a FrameLayout whose inflated children must
 * include a view tagged "capability_image" (the icon) and one tagged "capability_bg" (the
 * background). The attribute-taking subclass constructors call readAttributes, which reads the
 * iconSide and iconType attributes and then has the subclass build its icon states through
 * updateIcons. After inflation the background gets a wave drawable facing the chosen side, and on
 * attach the margin on that side is pulled in by a negative offset. A touch counts as a click only
 * on a down event over a non-transparent pixel of the background.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.video.views.BottomBarWaveDrawable;
import tv.fasternet.stb.R;

public abstract class AbstractChannelInfoBarLayout extends FrameLayout {
    protected String type;
    protected PlaybackState iconState;
    protected ImageView icon;
    /**
     * Wave side: false for left, true for right, null when iconSide was neither. Null turns off
     * both the wave background and the margin shift. It stays false when readAttributes never
     * runs.
     */
    private Boolean side = false;
    private Bitmap backgroundBitmap = null;

    public AbstractChannelInfoBarLayout(Context ctx) {
        super(ctx);
    }

    public AbstractChannelInfoBarLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public AbstractChannelInfoBarLayout(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    {
        icon = null;
    }

    protected void readAttributes(AttributeSet attrs) {
        TypedArray typedArr = getContext().obtainStyledAttributes(attrs, R.styleable.ChannelInfoBarReminderIconLayout);

        String sideAttr = typedArr.getString(R.styleable.ChannelInfoBarReminderIconLayout_iconSide);
        // Matching is case-sensitive, so "Right" falls into the else branch and turns the wave
        // off.
        if ("right".equals(sideAttr))
            side = true;
        else if ("left".equals(sideAttr))
            side = false;
        else {
            side = null;
            Logger.warn("AbstractChannelInfoBarLayout", "Invalid side: " + (StringUtils.isNotEmpty(sideAttr) ? sideAttr : "[null]"));
        }

        type = typedArr.getString(R.styleable.ChannelInfoBarReminderIconLayout_iconType);

        typedArr.recycle();

        // The subclass hook runs after type is set, so its icon states exist before
        // onFinishInflate shows the first look.
        updateIcons();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Null if no child carries this tag; setTransparency and resetTransparency need it
        // non-null.
        icon = findViewWithTag("capability_image");

        if (side != null) {
            View bg = findViewWithTag("capability_bg");
            BottomBarWaveDrawable waveDrawable = new BottomBarWaveDrawable(getContext(), side);
            ThemeHelper.setBackground(bg, waveDrawable);
        }
    }

    public void updateBackground() {
        if (side != null) {
            View bg = findViewWithTag("capability_bg");
            BottomBarWaveDrawable waveDrawable = new BottomBarWaveDrawable(getContext(), side);
            ThemeHelper.setBackground(bg, waveDrawable);
        }
    }

    protected abstract void updateIcons();

    /**
     * Draws the view at its own origin into a new ARGB_8888 bitmap, so content beyond width or
     * height is cut off. Bitmap.createBitmap rejects a width or height of zero.
     */
    public static Bitmap captureView(View view, int width, int height) {
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(screenshot);
        view.draw(c);

        return screenshot;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (side != null) {
            //negative margin on the side the wave faces
            Resources res = getContext().getResources();
            // Example: with a wave width of 20 px and a bottom padding of 4 px the offset is 16,
            // so a left-facing layout gets a left margin of -16.
            int offset = res.getDimensionPixelSize(R.dimen.cib_top_bar_wave_width) - res.getDimensionPixelSize(R.dimen.cib_bottom_bar_status_padding_bottom);

            // The parent must supply margin-aware layout params or this cast throws;
            // setLayoutParams afterwards applies the new margin.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (!side)
                ViewUtils.setLeftMargin(layoutParams, -offset);
            else
                ViewUtils.setRightMargin(layoutParams, -offset);
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean valid = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //only a touch on a non-transparent pixel of the background counts as a click

            if (backgroundBitmap == null) {
                View v = findViewWithTag("capability_bg");
                backgroundBitmap = captureView(v, v.getWidth(), v.getHeight());
            }

            //is the point inside the bitmap?
            if (!((x >= 0) & (y >= 0) & (x < backgroundBitmap.getWidth()) & (y < backgroundBitmap.getHeight()))) {
                valid = false;
            } else {
                //transparent pixels are not clickable
                int p = backgroundBitmap.getPixel((int) x, (int) y);
                // getPixel returns the packed ARGB value, so only a pixel that is exactly 0 is
                // rejected.
                if (p == 0) {
                    valid = false;
                } else {
                    valid = true;
                }
            }
        } else {
            valid = false;
        }

        if (valid) {
            // callOnClick runs the attached click listener directly. Returning true consumes the
            // down; every other case returns false so the event passes on.
            callOnClick();
            return true;
        }

        return false;
    }

    public PlaybackState getIconState() {
        return iconState;
    }

    /**
     * Halves the opacity of the icon only, not the background; resetTransparency restores full
     * opacity.
     */
    public void setTransparency() {
        icon.setAlpha(0.5f);
    }

    public void resetTransparency() {
        icon.setAlpha(1.0f);
    }
}
