/*
 * Gives a settings checkbox a switch-style background that changes with its state. Each
 * constructor first lets the themed base class initialise and then replaces the background with a
 * state list built from four theme-resolved switch drawables.
 */
package tv.fenlebex.settings.views.customviews;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fasternet.stb.R;

public class SettingsCheckBox extends ThemmedCheckBox {

    public SettingsCheckBox(Context context) {
        super(context);
        initStateDrawable();
    }

    public SettingsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateDrawable();
    }

    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStateDrawable();
    }

    // Switch-style background that changes with the checked, focused, pressed and selected states
    private void initStateDrawable(){
        StateListDrawable listDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so order matters. The three
        // checked-and-highlighted sets come first. Because of that, a checked box that is pressed
        // but not focused gets the focused artwork from the pressed rule, not the plain checked
        // artwork from the rule below.
        listDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));
        listDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));
        listDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_selected}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));

        listDrawable.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_checked, false));


        listDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        listDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        listDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_selected}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        // The empty state set matches every state, so it has to stay last. It catches an unchecked
        // box that is not focused, pressed or selected. Any rule added after it would never be
        // reached.
        listDrawable.addState(new int[] { }, ThemeHelper.getDrawable(R.drawable.switch_unchecked, false));

        ThemeHelper.setBackground(this, listDrawable);
    }


}
