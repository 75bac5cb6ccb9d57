/*
 * Declares access to the current theme. Values sit under arbitrary keys with put and containsKey,
 * and get hands one out typed as the given class, declaring IllegalArgumentException. It also
 * covers fonts, per-profile theme loading and themed or scaled images by resource id.
 */
package tv.fenlebex.library.managers.theme.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

/**
 * Values, fonts and images of the current theme.
 */
public interface ThemeProvider {

    <T> T get(Object key, Class<T> clazz) throws IllegalArgumentException;

    boolean containsKey(Object key);

    void put(Object key, Object value);

    int scaleFontSize(int fontSize);

    String getFontPath(ThemeFontKey key);

    boolean loadProfileTheme(UserProfile userProfile);

    Drawable getThemedDrawable(int resId);

    Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight);

    BitmapDrawable getThemedImage(int resId);
}
