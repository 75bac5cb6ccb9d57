package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the login and PIN screens; ThemeHelper.applyTheme gives it the theme's colours and texts.
 */
public class ThemmedButton extends Button {
    public ThemmedButton(Context context) {
        super(context);
    }

    public ThemmedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemmedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
