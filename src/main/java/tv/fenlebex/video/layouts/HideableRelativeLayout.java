package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.R;
import tv.fenlebex.library.messages.Logger;

/**
 * Generic animated layout, slides vertically in the specified direction
 */
public class HideableRelativeLayout extends RelativeLayout {

    /**
     * Static directions string->value mapping for resolving the direction
     * in which the layout should be animated
     */
    private static HashMap<String, Integer> DIRECTIONS = new HashMap<String, Integer>();
    static {
        // The values are the sign of the Y translation. Positive Y points down on screen.
        DIRECTIONS.put("up", -1);
        DIRECTIONS.put("down", 1);
    }

    /**
     * Direction, values are either 1 or -1
     */
    private int direction;

    /**
     * Translate animation created with <code>in</code> set to <code>true</code>,
     * makes the view visible and moves it back to its resting position
     */
    private TranslateAnimation slideInAnimation = null;

    /**
     * Translate animation created with <code>in</code> set to <code>false</code>,
     * moves the view away and hides it at the end
     */
    private TranslateAnimation slideOutAnimation = null;

    /**
     * The view starts visible; set when an animation starts, to the <code>in</code> value it was
     * created with
     */
    private boolean shown = true;

    /**
     * Default constructor, does the same as super
     */
    public HideableRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Creates the layout and reads its direction attribute
     */
    public HideableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    /**
     * Creates the layout and reads its direction attribute
     */
    public HideableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    /**
     * Parse AttributeSet
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HideableRelativeLayout);

        String directionName = a.getString(R.styleable.HideableRelativeLayout_hideDirection);

        // When the check fails or the name is not a key, a warning is logged and direction stays
        // 0, which gives a zero offset.
        if (!StringUtils.isNotEmpty(directionName) || !DIRECTIONS.containsKey(directionName)) {
            Logger.warn("HideableRelativeLayout", "Invalid direction: " + (StringUtils.isNotEmpty(directionName) ? directionName : "[null]"));
        }
        else {
            direction = DIRECTIONS.get(directionName);
        }

        a.recycle();
    }

    /**
     * Handler to handle delayed actions
     */
    private Handler handler;

    /**
     * Interface to allow classes to register as AnimationEndedCallback
     * to be called when an animation is ended.
     */
    public interface AnimationEndedCallback {
        /**
         * Called when the animation has ended.
         */
        void onAnimationEnded();
    }

    /**
     * Callback called when the animation for this view ends
     */
    private AnimationEndedCallback animationEndedCallback;

    /**
     * Plays {@link #slideOutAnimation} if it exists and {@link #shown} is set
     */
    public void hide(AnimationEndedCallback callback) {
        if (slideOutAnimation == null || shown == false) {
            // Not sized yet, or the other animation was not the last one started
            return;
        }

        // Only one callback is kept. The first posted runnable to run invokes whichever callback
        // is current and clears it, so a later runnable finds null and does nothing.
        animationEndedCallback = callback;
        startAnimation(slideOutAnimation);

        // The animation lasts 500 milliseconds and shown already changes when it starts,
        // so the callback is dispatched after that delay
        if (animationEndedCallback != null) {
            if (handler == null) {
                // new Handler() binds to the looper of the calling thread, so hide and show need
                // to be called on a looper thread.
                handler = new Handler();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animationEndedCallback != null) {
                        animationEndedCallback.onAnimationEnded();
                        animationEndedCallback = null;
                    }
                }
            }, 500);
        }
    }

    /**
     * Plays {@link #slideInAnimation} if it exists and {@link #shown} is not set
     */
    public void show(AnimationEndedCallback callback) {
        if (slideInAnimation == null || shown) {
            // Not sized yet, or this animation was the last one started
            return;
        }

        // This replaces any callback still pending from an earlier hide or show.
        animationEndedCallback = callback;
        startAnimation(slideInAnimation);

        // The animation lasts 500 milliseconds and shown already changes when it starts,
        // so the callback is dispatched after that delay
        if (animationEndedCallback != null) {
            if (handler == null) {
                handler = new Handler();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animationEndedCallback != null) {
                        animationEndedCallback.onAnimationEnded();
                        animationEndedCallback = null;
                    }
                }
            }, 500);
        }
    }

    /**
     * Is called when the size of the view changes
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Only real sizes rebuild the animations.
        if (width > 0 && height > 0) {
            slideInAnimation = createAnimation(height, true);
            slideOutAnimation = createAnimation(height, false);
        }
    }

    /**
     * Creates a vertical translate animation of 500 ms
     * @param height The height of the animated view
     * @param in <code>true</code> to make the view visible and move it from <code>height</code>
     *           in the configured direction back to the resting position, <code>false</code> to
     *           move it from the resting position by that offset and hide the view at the end
     * @return The TranslateAnimation with specified parameters set
     */
    private TranslateAnimation createAnimation(int height, boolean in) {
        // With direction 1 ("down") and height 200, in moves 200→0 and out moves 0→200. With "up",
        // in moves -200→0 and out moves 0→-200.
        int value = direction * (height);

        TranslateAnimation animation = new TranslateAnimation(0f, 0f, in ? value : 0f, in ? 0f : value);

        animation.setDuration(500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shown = in;
                if (in) {
                    setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!in) {
                    // clearAnimation drops the fill-after offset before the view is hidden. The
                    // view then rests at its layout position while invisible, and the in
                    // animation starts from the offset.
                    clearAnimation();
                    setVisibility(View.INVISIBLE);
                }
            }
        });
        return animation;
    }
}
