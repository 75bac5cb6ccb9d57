package tv.fenlebex.video.layouts.drawable;

import android.graphics.drawable.ColorDrawable;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * The track under a seek bar's progress layers, in the theme's bar colour.
 */
public class ProgressBackground extends ColorDrawable {

    public ProgressBackground() {
        super(ThemeHelper.resolveColor("color-bar"));
    }
}
