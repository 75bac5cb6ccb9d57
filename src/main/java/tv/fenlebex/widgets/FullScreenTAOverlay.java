/*
 * Covers the screen during ad playback, showing a countdown line and, once enabled, a skip panel.
 * show() reveals the overlay and the countdown, showSkipButton() separately reveals the skip
 * panel, and setTimeLeft fills the countdown from a cached localized template. A click on the skip
 * panel, or any key while that panel is shown, hides the overlay and runs skipAd, which calls
 * MediaPlayerManager.prepare() in a BackgroundTask and logs on success. While visible, the overlay
 * consumes every key and touch.
 */
package tv.fenlebex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class FullScreenTAOverlay extends RelativeLayout {

    private static final String logTag = FullScreenTAOverlay.class.getSimpleName();

    private ImageView skipIcon;
    private ThemedTextView skipText;
    private ThemedTextView timeLeftText;
    private LinearLayout skipLayout;

    /**
     * Holds the last template copy used by setTimeLeft.
     */
    private String timeLeftFormatted;
    /**
     * Loaded once in initViews, so a locale change after construction is not picked up.
     */
    private String timeLeftTemplate;

    public FullScreenTAOverlay(Context context) {
        super(context);
        initViews();
    }

    public FullScreenTAOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FullScreenTAOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_full_screen_ta_overlay, this, true);
        skipIcon = findViewById(R.id.skip_image);
        skipText = findViewById(R.id.skip_text_view);
        timeLeftText = findViewById(R.id.time_left_text_view);
        skipLayout = findViewById(R.id.skip_layout);

        ThemeHelper.applyTheme(skipText, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xxxl)
                                                             .setTextColorKey("color-text")
                                                             .setTextFromKey(TextKey.BEETV_ADVERTISING_SKIP_TEXT));
        ThemeHelper.applyTheme(timeLeftText, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xxl).setTextColorKey("color-text"));
        ThemeHelper.applyTheme(skipIcon, ThemeConfig.create().setImageResId(R.drawable.fast_forward_icon_enabled));
        ThemeHelper.applyTheme(skipLayout, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-dark"));

        // The template is expected to contain "%PERIOD%", which setTimeLeft replaces with the
        // number of remaining units.
        timeLeftTemplate = LocalizationManager.getInstance().get(TextKey.BEETV_ADVERTISING_ADVERTISEMENT_TIME_LEFT, String.class);
        skipLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden before the skip starts, so it is gone before prepare()
                // runs.
                hide();
                skipAd();
            }
        });
    }

    /**
     * The skip panel is left alone here; after hide() it is GONE, so a new show() starts without a
     * skip button until showSkipButton() is called.
     */
    public void show() {
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            timeLeftText.setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if(getVisibility() == VISIBLE) {
            setVisibility(GONE);
            timeLeftText.setVisibility(GONE);
            skipLayout.setVisibility(GONE);
        }
    }

    /**
     * This does not check whether the overlay itself is visible; the panel only appears on screen
     * once show() has made the parent visible.
     */
    public void showSkipButton() {
        skipLayout.setVisibility(VISIBLE);
    }

    /**
     * Each call starts again from the untouched template; for example, period 5 replaces every
     * "%PERIOD%" with "5".
     */
    public void setTimeLeft(long period) {
        timeLeftFormatted = timeLeftTemplate;
        timeLeftText.setText(timeLeftFormatted.replace("%PERIOD%", String.valueOf(period)));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isShown() also needs every ancestor to be visible; when the overlay is off screen, keys
        // pass through unhandled.
        if (isShown()) {
            if (skipLayout.isShown()) {
                hide();
                skipAd();
            }
            // Any key is consumed while the overlay is shown, even when no skip is offered, so
            // playback controls underneath do not react.
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(@SuppressWarnings("NullableProblems") MotionEvent event) {
        return true;
    }

    /**
     * The Task returns true whenever prepare() does not throw, and that result only leads to a
     * debug log in the callback.
     */
    private void skipAd() {
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return doSkip();
            }

            private Boolean doSkip() throws Exception {
                    MediaPlayerManager.getInstance().prepare();
                    return true;
            }
        }, new RestCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean adSkipped) {
                onAdSkipped(adSkipped);
            }

            private void onAdSkipped(Boolean adSkipped) {
                Logger.debug(logTag, "Ad skipped");
            }
        }).execute();
    }
}
