package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;

/**
 * TextView whose text colors per state are taken from the theme
 */
public class EpgStateTextView extends ThemedTextView {

    /**
     * Creates the view and applies the themed text colors
     */
    public EpgStateTextView(Context context) {
        super(context);
        // The theme colors are resolved once here, when the view is created.
        initTextColors();
    }

    /**
     * Creates the view and applies the themed text colors
     */
    public EpgStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextColors();
    }

    /**
     * Creates the view and applies the themed text colors
     */
    public EpgStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextColors();
    }

    /**
     * sets the text colors according to themed colors
     */
    private void initTextColors() {
        // ColorStateList uses the first state set that matches, so the row order is the priority.
        // Pressed wins over focused, focused over selected, and selected over activated. The empty
        // set matches every state and must stay last.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] { android.R.attr.state_focused}, // focused
                new int[] { android.R.attr.state_selected}, // selected
                new int[] { android.R.attr.state_activated}, // activated
                new int[] { }, //default
        };

        // Main text colors
        int[] statesColors = new int[] {
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-text")
        };


        ColorStateList csl = new ColorStateList(states, statesColors);

        setTextColor(csl);
    }
}
