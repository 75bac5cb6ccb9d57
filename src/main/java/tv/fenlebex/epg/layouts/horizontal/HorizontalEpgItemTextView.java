/*
 * Text view for EPG program items that adds a custom "past" drawable state alongside the usual
 * ones and colors its text by state. setInPast flips a flag and calls refreshDrawableState, which
 * leads to onCreateDrawableState merging the past state in. The color state list built in
 * initTextColors then picks the disabled text color for past items. Every constructor installs
 * those colors and the theme text size.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.StateSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fasternet.stb.R;

/**
 * Extends the basic themed text view to add support for the "past" drawing state
 */
public class HorizontalEpgItemTextView extends ThemedTextView {

    /**
     * The single extra state merged in while the item is marked as past.
     */
    private static final int[] pastStateSet = {R.attr.state_past};

    private boolean inPast = false;

    public HorizontalEpgItemTextView(Context context) {
        super(context);
        initTextColors();
    }

    public HorizontalEpgItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextColors();
    }

    public HorizontalEpgItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextColors();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (inPast) {
            // One extra slot is requested because mergeDrawableStates needs room in the array for
            // the past state.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (inPast) {
                mergeDrawableStates(drawableState, pastStateSet);
            }
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    /**
     * Refreshes only on an actual change, so repeated calls with the same value cost nothing.
     */
    public void setInPast(boolean inPast) {
        if (this.inPast != inPast) {
            this.inPast = inPast;
            refreshDrawableState();
        }
    }

    /**
     * Adds additional user state support to the used text color.
     */
    private void initTextColors() {

        // ColorStateList takes the first matching row, so pressed and focused win over past; a
        // focused past item shows the focus color, and WILD_CARD must stay last as the fallback.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] { R.attr.state_past },
                StateSet.WILD_CARD
        };

        int focusColor = ThemeHelper.resolveColor("color-focus");
        int[] colors = new int[] {
                focusColor,
                focusColor,
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text")
        };

        setTextColor(new ColorStateList(states, colors));
        // Applies the themed text size after the colors are set.
        ThemeHelper.applyTheme(this, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));
    }
}
