/*
 * Applies a ThemeConfig to Android views and resolves theme values from the ThemeManager
 * singleton: colors from string keys, drawables and images from resource ids, fonts and feature
 * flags. applyTheme, or applyThemeToChild after finding the view, checks each config field and
 * calls one private apply method per set field. Each apply method acts only on the view types it
 * handles and leaves other views unchanged. Color keys pass through resolveColor, and
 * renderToBitmap keeps a static cache of drawn bitmaps shared by every caller.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

import app.DensityUtils;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;

public class ThemeHelper {

    private static String TAG = "ThemeHelper";
    /**
     * Keyed by idCode plus size; the code only ever adds entries, so each distinct key keeps its
     * bitmap for the life of the process.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * A null parent throws, while a missing child is only logged and the call returns.
     */
    public static void applyThemeToChild(View parentView, int viewResId, ThemeConfig themeConfig) {
        if (parentView == null)
            throw new NullPointerException("parentView");

        View targetView = parentView.findViewById(viewResId);
        if (targetView == null) {
            Logger.error(TAG, "targetView == null!");
            return;
        }

        applyTheme(targetView, themeConfig);
    }

    /**
     * Fields are applied in a fixed order, and three of them replace the background: a config with
     * backgroundResId, backgroundColorKey and stateColorKeys ends up with the state list drawable,
     * because applyStateColors runs last of the three.
     */
    public static void applyTheme(View targetView, ThemeConfig themeConfig) {
        if (targetView == null) {
            Logger.error(TAG, "cannot apply theme to null target view!");
            return;
        }

        if (themeConfig == null) {
            Logger.error(TAG, "cannot apply null themeConfig to view " + targetView.getId());
            return;
        }

        if (themeConfig.imageResId != 0)
            applyImage(targetView, themeConfig.imageResId);

        if (themeConfig.backgroundResId != 0)
            applyBackgroundResource(targetView, themeConfig.backgroundResId);

        if (themeConfig.textColorKey != null)
            applyTextColor(targetView, themeConfig.textColorKey);

        if (themeConfig.hintColorKey != null)
            applyHintColor(targetView, themeConfig.hintColorKey);

        if (themeConfig.text != null)
            applyText(targetView, themeConfig.text);

        if (themeConfig.hint != null)
            applyHint(targetView, themeConfig.hint);

        if (themeConfig.backgroundColorKey != null)
            applyBackgroundColor(targetView, themeConfig.backgroundColorKey);

        if (themeConfig.stateColorKeys != null)
            applyStateColors(targetView, themeConfig.stateColorKeys);

        if (themeConfig.typeface != null)
            applyTypeface(targetView, themeConfig.typeface);

        // Compared with -1 rather than 0, matching the ThemeConfig default for an unset text size.
        if (themeConfig.textSizeResId != -1)
            applyTextSize(targetView, themeConfig.textSizeResId);

    }

    private static void applyImage(View view, int imageId) {
        Context activity = InitializationManager.getInstance().getContext();
        // The context is fetched only as a readiness check; the image itself comes from
        // ThemeManager.
        if (imageId == 0 || activity == null)
            return;

        if (view instanceof ImageView) {
            BitmapDrawable bitmap = ThemeManager.getInstance().getThemedImage(imageId);
            ((ImageView) view).setImageDrawable(bitmap);
        }
    }

    private static void applyBackgroundResource(View view, int bgResId) {
        if (bgResId == 0)
            return;

        if (InitializationManager.getInstance().getContext() != null) {
            setBackground(view, ThemeManager.getInstance().getThemedDrawable(bgResId));
        }
    }

    public static BitmapDrawable getBitmapDrawable(int resId) {
        return ThemeManager.getInstance().getThemedImage(resId);
    }

    private static void applyText(View view, String sText) {
        if (sText == null)
            return;

        // Blank text such as "  " is skipped, so the view keeps whatever text it already had.
        if (StringUtils.isBlank(sText))
            return;

        if (view instanceof TextView) {
            ((TextView) view).setText(sText);
        }
    }

    public static Bitmap renderToBitmap(String idCode, Drawable drawable, int width, int height) {

        // The size becomes part of the key, so "logo" drawn at 100 by 50 is cached as
        // "logo_100_50"; a later call with the same id and size returns that bitmap even if a
        // different drawable is passed.
        idCode += ("_" + width + "_" + height);
        if (bitmapCache.containsKey(idCode)) {
            return bitmapCache.get(idCode);
        } else {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Drawing resets the drawable's bounds to the bitmap size, a change the caller sees on
            // its own drawable.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            bitmapCache.put(idCode, bmp);
            return bmp;
        }
    }

    private static void applyTextColor(View view, String colorKey) {
        // Null or blank keys leave the current text color untouched.
        if (!StringUtils.isNotBlank(colorKey))
            return;

        int color = resolveColor(colorKey);

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    private static void applyHintColor(View v, String colorKey) {
        if (!StringUtils.isNotBlank(colorKey))
            return;

        int color = resolveColor(colorKey);

        if (v instanceof TextView) {
            ((TextView) v).setHintTextColor(color);
        }
    }

    private static void applyBackgroundColor(View view, final String colorStr) {
        if (!StringUtils.isNotBlank(colorStr))
            return;

        int color = resolveColor(colorStr);

        // Buttons get a shape with 5 dp rounded corners in the color instead of a flat color, the
        // same shape applyStateColors builds.
        if (view instanceof Button) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(DensityUtils.dpToPx(5.0F));
            view.setBackground(shape);
            return;
        }

        view.setBackgroundColor(color);
    }

    private static void applyStateColors(View v, String[] colors) {
        if (colors == null || colors.length != 2)
            return;

        GradientDrawable focusedColorDrawable = new GradientDrawable();
        focusedColorDrawable.setColor(resolveColor(colors[0]));
        focusedColorDrawable.setCornerRadius(DensityUtils.dpToPx(5.0F));


        GradientDrawable normalColorDrawable = new GradientDrawable();
        normalColorDrawable.setColor(resolveColor(colors[1]));
        normalColorDrawable.setCornerRadius(DensityUtils.dpToPx(5.0F));


        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed, focused, selected
        // and activated all show colors[0], and the empty set, listed last, catches every other
        // state with colors[1].
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focusedColorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedColorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, focusedColorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, focusedColorDrawable);
        stateListDrawable.addState(new int[]{}, normalColorDrawable);

        setBackground(v, stateListDrawable);
    }

    private static void applyHint(View view, String hint) {
        if (hint == null)
            return;

        if (view instanceof EditText) {
            ((EditText) view).setHint(hint);
        }
    }

    /**
     * Looks up the theme color value for the given key and parses it.
     *
     * @param key The theme color key.
     * @return The parsed color, or black when the value cannot be parsed.
     */
    public static int resolveColor(String key) {

        String resolvedStr;

        try {
            resolvedStr = ThemeManager.getInstance().get(key, String.class);
        } catch (Exception ex) {
            // A key that fails to load still yields a color string, which passes through the same
            // prefixing and parsing below.
            resolvedStr = "1AFFFFFF";
            Logger.debug(TAG, "Cannot get color for key " + key + ", fallbacking to 1AFFFFFF");
        }

        // Theme values may be stored with or without the leading "#"; "FF0000" becomes "#FF0000"
        // before parsing.
        if (!resolvedStr.startsWith("#"))
            resolvedStr = "#" + resolvedStr;

        int color = Color.BLACK;

        try {
            color = Color.parseColor(resolvedStr);
        } catch (Exception ex) {
            Logger.debug(TAG, "Cannot parse color from string " + resolvedStr + " key(" + key + "), fallbacking to Color.BLACK");

        }

        return color;
    }

    /**
     * Returns the theme drawable for the given resource ID.
     *
     * @param resId      The desired resource identifier.
     * @param copyResult Whether to return a new copy of the drawable.
     * @return Drawable An object that can be used to draw this resource.
     */
    public static Drawable getDrawable(int resId, boolean copyResult) {
        // Id 0 returns a transparent ColorDrawable, while an id ThemeManager cannot resolve
        // returns null, so callers must handle both outcomes.
        if (resId == 0) {
            Logger.error(TAG, "getDrawable called with invalid argument (drawableKey == 0)");
            return new ColorDrawable(Color.TRANSPARENT);
        }

        Drawable drawable = ThemeManager.getInstance().getThemedDrawable(resId);

        if (drawable == null) {
            Logger.debug(TAG, "getDrawable didnt find image");
            return null;
        }

        // The copy is a new Drawable built from the shared constant state, so per-instance
        // settings such as bounds set on it do not reach the drawable ThemeManager returned.
        return copyResult ? drawable.getConstantState().newDrawable() : drawable;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static int selectIfRtl(int resIdLTR, int resIdRTL) {
        // Returns the right-to-left id whenever DeviceUtils.isRtl() reports true, otherwise the
        // left-to-right id.
        return DeviceUtils.isRtl() ? resIdRTL : resIdLTR;
    }

    private static void applyTextSize(View view, int resourceId) {
        if (resourceId == -1)
            return;

        if (view instanceof ThemedTextView) {
            // The dimension is converted to whole pixels here and handed to
            // ThemedTextView.setTextSize, which treats it as pixels and applies ThemeManager's
            // font scaling; plain TextViews are skipped.
            Resources resources = InitializationManager.getInstance().getContext().getResources();
            int pixels = resources.getDimensionPixelSize(resourceId);
            ((ThemedTextView) view).setTextSize(pixels);
        }
    }

    private static void applyTypeface(View view, ThemeFontKey font) {
        if (font == null)
            return;

        // A new Typeface is loaded from the font path on every call, before the type check, so
        // even non-TextView targets trigger the asset load.
        Typeface tf = Typeface.createFromAsset(view.getContext().getAssets(), ThemeManager.getInstance().getFontPath(font));
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf, Typeface.NORMAL);
        }
    }

    /**
     * Flags are read as string theme values parsed to integers. The eight flags tab-home,
     * tab-my-apps, tab-my-content, tab-channels, tab-promotions, tab-tv-guide, tab-video and
     * tab-whats-on are on only for exactly 1, while the other five are on for any non-zero value:
     * "2" disables tab-home but enables feature-fling. Unknown flags and values that fail to load
     * or parse yield true.
     */
    public static boolean isFeatureEnabled(String flag) {
        try {
            if (flag.equalsIgnoreCase("tab-home"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-home", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-my-apps"))
                return DeviceUtils.supportsMyApps() && Integer.parseInt(ThemeManager.getInstance().get("tab-my-apps", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-my-content"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-my-content", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-channels"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-channels", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-promotions"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-promotions", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-tv-guide"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-tv-guide", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-video"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-video", String.class)) == 1;

            if (flag.equalsIgnoreCase("tab-whats-on"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-whats-on", String.class)) == 1;

            if (flag.equalsIgnoreCase("feature-fling"))
                return Integer.parseInt(ThemeManager.getInstance().get("feature-fling", String.class)) != 0;

            if (flag.equalsIgnoreCase("search-layout"))
                return Integer.parseInt(ThemeManager.getInstance().get("search-layout", String.class)) != 0;

            if (flag.equalsIgnoreCase("content-options-layout"))
                return Integer.parseInt(ThemeManager.getInstance().get("content-options-layout", String.class)) != 0;

            if (flag.equalsIgnoreCase("tab-settings"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-settings", String.class)) != 0;

            if (flag.equalsIgnoreCase("tab-subscriptions"))
                return Integer.parseInt(ThemeManager.getInstance().get("tab-subscriptions", String.class)) != 0;


        } catch (Exception ex) {
            Logger.error(String.format("Exception while parsing theme value for %s : %s", flag, ex.getMessage()));
        }

        return true;
    }

    /**
     * Unlike isFeatureEnabled, only exactly 1 is true, so "2" gives false, and the default is
     * returned only when the value cannot be read or parsed.
     */
    public static boolean getBooleanValue(String flag, boolean defaultValue) {
        try {
            return Integer.parseInt(ThemeManager.getInstance().get(flag, String.class)) == 1;

        } catch (Exception ex) {
            Logger.error(String.format("Exception while parsing theme value for %s : %s", flag, ex.getMessage()));
            return defaultValue;
        }

    }
}
