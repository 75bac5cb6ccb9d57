/*
 * Slides and fades a channel list panel between the bottom of the screen and its laid-out
 * position. The show and hide animations are rebuilt on every non-zero size change from the screen
 * height and the layout's current top. When showing ends, the channel list gets focus and the left
 * arrow is enabled; when hiding starts the arrow is disabled, and when hiding ends the layout
 * becomes invisible.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class ChannelInfoListLayout extends LinearLayout {

    private Animation showAnimation;
    private Animation hideAnimation;

    private ListView channelList;
    private View leftArrow;

    private Animation.AnimationListener showListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            channelList.requestFocus();
            // requestFocusFromTouch also takes focus while the device is in touch mode, where
            // requestFocus alone may not.
            channelList.requestFocusFromTouch();
            leftArrow.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            leftArrow.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE rather than GONE keeps the layout's space, so getTop stays valid for the
            // next animation.
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public ChannelInfoListLayout(Context context) {
        super(context);
    }

    public ChannelInfoListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelInfoListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        channelList = findViewById(R.id.channel_categories);
        leftArrow = findViewById(R.id.channel_list_left_arrow);
        ThemeHelper.applyTheme(leftArrow, ThemeConfig.create().setImageResId(R.drawable.cil_arrow_left));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped because the offsets depend on a laid-out position.
        if (w > 0 && h > 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;
            showAnimation = createAnimation(screenHeight, true, showListener);
            hideAnimation = createAnimation(screenHeight, false, hideListener);
        }
    }

    private Animation createAnimation(final int screenHeight, final boolean showing, Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);

        // Pixel distance from the layout's top to the screen height. Example: a 1080 px screen and
        // a top of 700 give a 380 px slide.
        int vertical = screenHeight - getTop();

        // Showing moves from vertical down back to 0, and hiding does the reverse.
        Animation translate = new TranslateAnimation(0, 0, showing ? vertical : 0, showing ? 0 : vertical);
        translate.setDuration(300);
        translate.setFillEnabled(true);
        // Fill-after keeps the last frame, so the hidden panel stays offset and faded until
        // visibility changes.
        translate.setFillAfter(true);
        set.addAnimation(translate);

        // Showing fades from 0.3 to 1 and hiding from 1 to 0.3, both over the same 300 ms as the
        // slide.
        float alphaStart = showing ? 0.3f : 1f;
        float alphaEnd = showing ? 1f : 0.3f;

        Animation alpha = new AlphaAnimation(alphaStart, alphaEnd);
        alpha.setDuration(300);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        set.addAnimation(alpha);

        if (listener != null) {
            set.setAnimationListener(listener);
        }

        return set;
    }
}
