package tv.fenlebex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * View Fade utilities class.
 */
public class ViewFadeUtils {

    /**
     * Enum that represents possible views alpha levels.
     */
    public enum AlphaLevel {
        FULL_ALPHA,
        HALF_ALPHA
    }

    /**
     * Toggle's visibility of the view based on its current state using fade animation.
     */
    public static void toggleFade(View view, int fadeDuration) {
        // GONE views fade in from 0 to 1. VISIBLE and INVISIBLE views fade out and become GONE
        // when the animation ends.
        if (view.getVisibility() == View.GONE) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            // Clearing the listener stops one left by an earlier fade-out from hiding the view at
            // the end of this fade-in.
            view.animate().alpha(1f).setDuration(fadeDuration).setListener(null);
        }
        else {
            view.animate().alpha(0f).setDuration(fadeDuration).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Toggles view's text with crossfade animation. [FULL_ALPHA -> 0f]  [HALF_ALPHA -> 0.5f]
     *
     * @param view text view to be modified
     * @param text text to be shown
     * @param currentAlpha alpha level the text view fades out to before the text is shown again
     * @param fadeDuration duration of animation
     */
    public static void setTextWithFade(final TextView view, final CharSequence text, AlphaLevel currentAlpha,
            final long fadeDuration) {

        // The new text is not set before the check, so the branch below depends on the current text.

        // FULL_ALPHA and null fade out to 0, HALF_ALPHA to 0.5.
        float targetAlpha = 0f;

        if (currentAlpha == AlphaLevel.HALF_ALPHA) {
            targetAlpha = 0.5f;
        }

        // Blank or whitespace-only text fades in from 0. Any other text fades to the target alpha
        // and then back to 1.
        if (view.getText().toString().trim().isEmpty()) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.setText(text);
            view.animate().alpha(1f).setDuration(fadeDuration).setListener(null);
        }
        else {
            view.animate().alpha(targetAlpha).setDuration(fadeDuration).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (TextUtils.isEmpty(text)) {
                        view.setText(text);
                        view.setVisibility(View.INVISIBLE);
                    }
                    else {
                        view.setText(text);
                        // The listener is cleared first so this fade-in does not run this callback
                        // again.
                        view.animate().setListener(null).alpha(1f).setDuration(fadeDuration);
                    }
                }
            });
        }
    }
}
