package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton of the settings and search screens; ThemeHelper.applyTheme gives it the theme's colours and texts.
 */
public class ThemmedRadioButton extends RadioButton {
    public ThemmedRadioButton(Context context) {
        super(context);
    }

    public ThemmedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemmedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
