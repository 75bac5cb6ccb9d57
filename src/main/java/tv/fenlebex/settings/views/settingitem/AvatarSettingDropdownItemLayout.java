/*
 * A dropdown row built from the avatar layout instead of the default dropdown layout. After the
 * base class has set up the spinner, it gives the spinner its own background. That background is
 * filled with color-border when the spinner is pressed, focused, selected or activated, and
 * transparent otherwise.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.Spinner;

import tv.fenlebex.settings.item.field.option.CallbackSettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class AvatarSettingDropdownItemLayout extends SettingDropdownItemLayout {

    public AvatarSettingDropdownItemLayout(Context context, CallbackSettingItem model) {
        super(context, R.layout.layout_settings_avatar_dropdown, model);

        Spinner spinnerView = findViewById(R.id.spinner);
        ViewUtils.setFocusStyle(spinnerView);

        if (spinnerView != null) {
            // A single drawable is reused for all four active states, so every one of them looks
            // the same.
            GradientDrawable focusBg = new GradientDrawable();
            focusBg.setColor(ThemeHelper.resolveColor("color-border"));

            ColorDrawable transparentBg = new ColorDrawable();
            transparentBg.setColor(Color.TRANSPARENT);

            // The states are checked in order and the first match wins, so the wildcard must stay
            // last or it would hide the color-border entries.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{ android.R.attr.state_pressed }, focusBg);
            stateListDrawable.addState(new int[]{ android.R.attr.state_focused }, focusBg);
            stateListDrawable.addState(new int[]{ android.R.attr.state_selected }, focusBg);
            stateListDrawable.addState(new int[]{ android.R.attr.state_activated }, focusBg);
            stateListDrawable.addState(StateSet.WILD_CARD, transparentBg);

            ThemeHelper.setBackground(spinnerView, stateListDrawable);
        }
    }
}
