/*
 * TextView that, on construction, takes its text colors from theme keys and routes every text size
 * it is given through ThemeManager font scaling as pixels. ThemeHelper.applyTextSize relies on
 * this by passing sizes already converted to pixels.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.widget.TextView;

import tv.fenlebex.library.managers.image.ThemeManager;

public class ThemedTextView extends TextView {
    public ThemedTextView(Context context) {
        super(context);
        initTextColors();
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextColors();
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextColors();
    }

    private void initTextColors() {

        // ColorStateList takes the first matching state set, so a selected or focused view that is
        // also disabled shows the focus color, and WILD_CARD must stay last as the catch-all.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[]{-android.R.attr.state_enabled}, // disabled
                StateSet.WILD_CARD,
        };

        // Colors are resolved once per constructor call, so a view keeps the theme colors in
        // effect when it was created.
        int colorFocused = ThemeHelper.resolveColor("color-focus");
        int colorNormal = ThemeHelper.resolveColor("color-text");

        int[] colors = new int[]{
                colorFocused,
                colorFocused,
                colorFocused,
                ThemeHelper.resolveColor("color-text-disabled"),
                colorNormal
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        setTextColor(colorStateList);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeManager.getInstance().scaleFontSize((int) size));
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The unit argument is ignored and the value truncated:
        // setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.7f) scales 16 and applies the result as
        // pixels.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeManager.getInstance().scaleFontSize((int) size));
    }
}
