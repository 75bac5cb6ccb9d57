package app;

import android.content.res.Resources;

import java.util.Date;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

/**
 * Converts density-independent sizes to pixels of this screen.
 */
public class DensityUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Scales a text size or width by the user's font scale.
     */
    public static float scale(float value) {
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return value * metrics.scaledDensity / metrics.density;
    }

    public static float toPx(float dp) {
        return dpToPx(dp);
    }

    /**
     * The date label followed by the start and end times, for example "Today 20:00 - 21:30".
     */
    public static String formatTimeRange(String dateLabel, Date start, Date end) {
        return dateLabel + " " + LocalizationManager.getInstance().formatShortTime(start)
                + " - " + LocalizationManager.getInstance().formatShortTime(end);
    }
}
