/*
 * Fluent holder of theme settings that ThemeHelper.applyTheme reads field by field; each setter
 * returns this so calls chain from create(). A zero resource id, a null key or text, and -1 for
 * the text size mean not set, and applyTheme skips those fields.
 */
package tv.fenlebex.utils.ThemeHelpers;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.utils.strings.TextKey;

public class ThemeConfig {
    private static final String TAG = ThemeConfig.class.getSimpleName();
    public int imageResId;
    public String textColorKey;
    public String hintColorKey;
    public String backgroundColorKey;
    /**
     * Must hold exactly two keys, the focused color first and the normal color second, or
     * ThemeHelper.applyStateColors ignores it.
     */
    public String[] stateColorKeys;

    public String text;
    public String hint;
    public int textSizeResId = -1;
    public ThemeFontKey typeface;

    public int backgroundResId;

    public static ThemeConfig create() {
        return new ThemeConfig();
    }

    public ThemeConfig setImageResId(int imageResId) {
        // Zero is logged but still stored, and applyTheme then treats the image as unset.
        if (imageResId == 0)
            Logger.error(TAG, "setting image id to 0!!!!");

        this.imageResId = imageResId;
        return this;
    }

    public ThemeConfig setBackgroundColorKey(String key) {
        backgroundColorKey = key;

        return this;
    }

    public ThemeConfig setStateColorKeys(String[] stateColorKeys) {
        this.stateColorKeys = stateColorKeys;
        return this;
    }

    public ThemeConfig setTextColorKey(String key) {
        textColorKey = key;
        return this;
    }

    public ThemeConfig setTextFromKey(TextKey key) {
        // Falls back to the enum constant's name when the translation is empty, so the view shows
        // the key rather than blank text; setHintFromKey does the same for the hint.
        text = LocalizationManager.getInstance().translate(key.getKey());
        if (text.isEmpty())
            text = key.name();

        return this;

    }

    public ThemeConfig setText(String text) {
        this.text = text;
        return this;
    }

    public ThemeConfig setTextSizeResId(int resId) {
        textSizeResId = resId;
        return this;
    }

    public ThemeConfig setBackgroundResId(int resId) {
        backgroundResId = resId;
        return this;
    }

    public ThemeConfig setHintFromKey(TextKey key) {
        hint = LocalizationManager.getInstance().translate(key.getKey());
        if (hint.isEmpty())
            hint = key.name();

        return this;

    }

    public ThemeConfig setTypeface(ThemeFontKey typeface) {
        this.typeface = typeface;
        return this;
    }
}
