package app;

import android.content.res.Resources;

/**
 * Converts density-independent sizes to pixels of this screen.
 */
public class DensityUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
