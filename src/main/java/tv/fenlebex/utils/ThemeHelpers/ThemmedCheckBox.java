package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox of the settings and search screens; ThemeHelper.applyTheme gives it the theme's colours and texts.
 */
public class ThemmedCheckBox extends CheckBox {
    public ThemmedCheckBox(Context context) {
        super(context);
    }

    public ThemmedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemmedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
