/*
 * Sets a text color list in which pressed, focused, selected and activated use the theme's
 * "color-focus" and every other state uses "color-text", resolved once in every constructor.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;

public class CategoryStateTextView extends ThemedTextView {
    public CategoryStateTextView(Context context) {
        super(context);
        initTextColors();
    }

    public CategoryStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextColors();
    }

    public CategoryStateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextColors();
    }

    private void initTextColors() {
        // ColorStateList takes the first matching entry, so the empty set goes last and serves as
        // the default for any state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_activated},
                new int[]{},
        };

        int[] colors = new int[]{
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text")
        };

        setTextColor(new ColorStateList(states, colors));
    }
}
