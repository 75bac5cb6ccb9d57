/*
 * Shows a full-screen dimmed overlay with a spinner while work runs, then switches to a rounded
 * "done" panel with a message that hides itself after 1250 ms. show() puts it in spinner mode, and
 * showSaved, showRemoved and showMessage set the text and switch to the done panel through
 * showThenHide, which schedules hideRunnable on a main-looper handler. hide() collapses the
 * overlay and both children. Touches are consumed, so views underneath get no taps while the
 * overlay is up.
 */
package tv.fenlebex.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class FullScreenProgressOverlay extends RelativeLayout {

    private static final String logTag = FullScreenProgressOverlay.class.getSimpleName();

    private TextView titleText;

    private LinearLayout doneLayout;

    private ProgressBar progressBar;

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread that owns these views.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public FullScreenProgressOverlay(Context context) {
        super(context);
        initViews();
    }

    public FullScreenProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FullScreenProgressOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById lookups below search the
        // inflated children.
        inflater.inflate(R.layout.layout_full_screen_progress_overlay, this, true);
        titleText = findViewById(R.id.action_overlay_text);
        doneLayout = findViewById(R.id.action_overlay_done_layout);
        progressBar = findViewById(R.id.action_overlay_progress);

        ThemeHelper.applyThemeToChild(this, R.id.action_icon, ThemeConfig.create().setImageResId(R.drawable.icon_saved));
        // The panel background is built in code rather than in the layout, so its colour comes
        // from the theme key and its corners from the dimension resource.
        final int cornerRadius = getResources().getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);
        final GradientDrawable linearLayoutGradientDrawable = new GradientDrawable();
        linearLayoutGradientDrawable.setColor(ThemeHelper.resolveColor("color-deselected"));
        // GradientDrawable takes four x/y radius pairs, clockwise from top-left; using the same
        // value for all eight gives evenly rounded corners.
        linearLayoutGradientDrawable.setCornerRadii(new float[] {
                cornerRadius, cornerRadius, // top_left
                cornerRadius, cornerRadius, // top_right
                cornerRadius, cornerRadius, // bottom_right
                cornerRadius, cornerRadius  // bottom_left
        });

        // The saved message is the default text, so the panel has a caption even before any
        // showMessage call.
        ThemeHelper.applyTheme(titleText, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_SAVED)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.setBackground(doneLayout, linearLayoutGradientDrawable);

        ThemeHelper.applyTheme(this, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-dark"));
    }

    public void show() {
        // This only acts when the overlay is hidden: calling show() while the done panel is
        // visible leaves that panel and its pending hide in place.
        if(getVisibility() != VISIBLE) {
            // Cancels any hide left over from an earlier message so it cannot close the spinner
            // for this new work.
            hideHandler.removeCallbacks(hideRunnable);
            setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            doneLayout.setVisibility(GONE);
        }
    }

    public void showSaved() {
        showMessage(TextKey.BEETV_CONTENT_OPTION_SAVED);
    }

    public void showRemoved() {
        showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVED);
    }

    public void showMessage(TextKey key) {
        // The caption is updated before the panel is revealed, so the new text is already set when
        // it appears.
        ThemeHelper.applyTheme(titleText, ThemeConfig.create().setTextFromKey(key));
        showThenHide();
    }

    private void showThenHide() {
        // The overlay may already be visible in spinner mode; this step only switches it to the
        // done panel.
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        doneLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

         // Only the latest posted hide is kept, and show() drops it when the overlay is shown
         // again for new work.
         hideHandler.removeCallbacks(hideRunnable);
         hideHandler.postDelayed(hideRunnable, 1250);
    }

    public void hide() {
        // When the overlay is already gone this is a no-op, which also makes a late hideRunnable
        // harmless.
        if(getVisibility() == VISIBLE) {
            setVisibility(GONE);
            doneLayout.setVisibility(GONE);
            progressBar.setVisibility(GONE);
        }
    }


    /**
     * Returning true claims every touch, so taps never fall through to the screen behind.
     */
    @Override
    public boolean onTouchEvent(@SuppressWarnings("NullableProblems") MotionEvent event) {
        return true;
    }
}
