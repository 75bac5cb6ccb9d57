package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.R;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;

/**
 * Generic animated layout, slides horizontally in the specified direction
 */
public class HideableLinearLayout extends LinearLayout {

    /**
     * Direction names map to multipliers for the width. The offset is direction * width.
     */
    private static HashMap<String, Integer> DIRECTIONS = new HashMap<String, Integer>();
    static {
        DIRECTIONS.put("left", -1);
        DIRECTIONS.put("right", 1);
    }

    /**
     * Direction, -1 for "left" or 1 for "right", 0 when not set
     */
    private int direction = 0;

    /**
     * Translate animation created with <code>in</code> set to <code>true</code>
     */
    private TranslateAnimation slideInAnimation = null;

    /**
     * Translate animation created with <code>in</code> set to <code>false</code>
     */
    private TranslateAnimation slideOutAnimation = null;

    /**
     * Set when an animation starts, to the <code>in</code> value it was created with
     */
    private boolean shown = false;

    /**
     * Default constructor, does the same as super
     */
    public HideableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Creates the layout and reads its direction attribute
     */
    public HideableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    /**
     * Creates the layout and reads its direction attribute
     */
    public HideableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    /**
     * Parse AttributeSet
     */
    private void readAttributes(AttributeSet attrs) {
        // The direction is read from the HideableRelativeLayout styleable, which is shared with
        // that class.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HideableRelativeLayout);

        String directionName = a.getString(R.styleable.HideableRelativeLayout_hideDirection);

        // When the check fails or the name is not a key, a warning is logged and direction keeps
        // its default of 0.
        if (!StringUtils.isNotEmpty(directionName) || !DIRECTIONS.containsKey(directionName)) {
            Logger.warn("HideableLinearLayout", "Invalid direction: " + (StringUtils.isNotEmpty(directionName) ? directionName : "[null]"));
        }
        else {
            direction = DIRECTIONS.get(directionName);
        }

        // The TypedArray must be recycled once it has been read, and must not be used after this.
        a.recycle();
    }

    /**
     * Is called when the size of the view changes
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Passes with a zero size keep the previous animations. The animations depend on the
        // width, so they are rebuilt on every real size change.
        if (width > 0 && height > 0) {
            slideInAnimation = createAnimation(width, true);
            slideOutAnimation = createAnimation(width, false);
        }
    }

    /**
     * Creates a horizontal translate animation of 500 ms
     * @param width The width of the animated view
     * @param in <code>true</code> to move from the resting position by <code>width</code>,
     *           <code>false</code> to move back from that offset to the resting position.
     *           The direction is flipped for right-to-left layouts.
     * @return The TranslateAnimation with specified parameters set
     */
    private TranslateAnimation createAnimation(int width, boolean in) {
        int dir = 0;
        // In RTL layouts the sign is flipped. With direction 1 and width 400, LTR gives in 0→400
        // and out 400→0, while RTL gives in 0→-400 and out -400→0.
        if (DeviceUtils.isRtl()) {
            dir = in ? -direction : direction;
        }
        else {
            dir = in ? direction : -direction;
        }

        int value = dir * width;

        TranslateAnimation animation = new TranslateAnimation(in ? 0f : -value, in ? value : 0f, 0f, 0f);
        animation.setDuration(500);
        // Fill after keeps the view drawn at the end offset once the animation has finished.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // shown follows the last animation started, and changes at its start, not at its
                // end.
                shown = in;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        return animation;
    }
}
