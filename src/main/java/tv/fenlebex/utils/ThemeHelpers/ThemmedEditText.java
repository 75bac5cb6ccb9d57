package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText of the login and PIN screens; ThemeHelper.applyTheme gives it the theme's colours and texts.
 */
public class ThemmedEditText extends EditText {
    public ThemmedEditText(Context context) {
        super(context);
    }

    public ThemmedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemmedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
