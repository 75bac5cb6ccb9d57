/*
 * Looks up a themed image by its key through ThemeManager. It returns a transparent ColorDrawable
 * for key 0 and null when the theme has no image.
 */
package tv.fenlebex.feature.epg.theme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.Logger;

public class DrawableIcons {
    private static String tag = "ThemeHelper";

    public static Drawable getDrawable(int drawableKey, boolean copy) {

        if (drawableKey == 0) {
            Logger.error(tag, "getDrawable called with invalid argument (drawableKey == 0)");
            return new ColorDrawable(Color.TRANSPARENT);
        } else {
            final Drawable drawable = ThemeManager.getInstance().getThemedImage(drawableKey);
            if (drawable == null) {
                Logger.debug(tag, "getDrawable didnt find image");

                return null;
            } else {
                // With copy true, a new Drawable is made from the shared constant state, so
                // changing it leaves the themed instance untouched.
                return copy ? drawable.getConstantState().newDrawable() : drawable;
            }
        }
    }
}
