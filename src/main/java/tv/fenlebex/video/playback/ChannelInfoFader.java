/*
 * Fades a target view in and out over 300 ms using alpha animations built once in the constructor.
 * show makes the target visible as the fade-in starts and requests focus when it ends. hide sets
 * the target to GONE once the fade-out ends. Both start their animation on the target view itself.
 */
package tv.fenlebex.video.playback;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import tv.fenlebex.video.layouts.ChannelInfoListLayout;

public class ChannelInfoFader {

    private final AlphaAnimation showAnimation;
    private final AlphaAnimation hideAnimation;
    private final AlphaAnimation showAnimationPlain;
    private final AlphaAnimation hideAnimationPlain;

    private final View anchorView;
    private final ChannelInfoListLayout channelInfoList;
    private final View target;


    public ChannelInfoFader(ChannelInfoListLayout channelInfoList, View target, View anchorView) {
        this.anchorView = anchorView;
        this.channelInfoList = channelInfoList;
        this.target = target;
        showAnimationPlain = createFadeAnimation(true);
        hideAnimationPlain = createFadeAnimation(false);
        showAnimation = createFadeAnimation(true, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A GONE view draws nothing, so visibility must be restored at the start or the
                // fade-in would not be seen.
                ChannelInfoFader.this.target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus is taken only after the fade completes; requestFocusFromTouch also takes
                // focus while the device is in touch mode, where requestFocus alone can fail.
                ChannelInfoFader.this.target.requestFocus();
                ChannelInfoFader.this.target.requestFocusFromTouch();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hideAnimation = createFadeAnimation(false, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Going GONE after the fade removes the view from layout and focus; fillAfter
                // alone would only leave it fully transparent.
                ChannelInfoFader.this.target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show() {
        target.startAnimation(showAnimation);
    }

    public void hide() {
        target.startAnimation(hideAnimation);
    }

    private AlphaAnimation createFadeAnimation(boolean in) {
        return this.createFadeAnimation(in, null);
    }

    private AlphaAnimation createFadeAnimation(boolean in, AlphaAnimation.AnimationListener listener) {
        // A fade-in goes from alpha 0 to 1 and a fade-out from 1 to 0.
        AlphaAnimation animation = new AlphaAnimation(in ? 0.0F : 1.0F, in ? 1.0F : 0.0F);
        animation.setDuration(300L);
        // Keeps the final alpha after the animation ends, so a faded-out view does not flash back
        // to full opacity before it is hidden.
        animation.setFillAfter(true);
        if(listener != null) {
            animation.setAnimationListener(listener);
        }

        return animation;
    }
}
