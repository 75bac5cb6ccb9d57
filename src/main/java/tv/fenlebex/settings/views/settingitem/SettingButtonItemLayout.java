/*
 * A settings row whose control is a themed button, with its label and click listener taken from a
 * ButtonSettingItem. Focus that reaches the row is passed to the button, and isFocused reports the
 * button's focus. The button's text turns red when pressed, selected or focused and is white
 * otherwise.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;
import android.widget.Button;

import tv.fenlebex.settings.item.field.ButtonSettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fasternet.stb.R;

public class SettingButtonItemLayout extends AbstractSettingItemLayout {

    /**
     * Narrows the base class's model to ButtonSettingItem. It is assigned only after the base
     * constructor has run, which reads the base field.
     */
    private ButtonSettingItem model;
    private ThemmedButton button;

    public SettingButtonItemLayout(Context context, ButtonSettingItem model) {
        super(context, R.layout.layout_settings_second_lvl_button, model);
        this.model = model;

        initButton();
    }

    private void initButton(){
        button = findViewById(R.id.button);
        button.setText(model.getLabel());
        // The click listener comes straight from the model, so the row adds no click handling of
        // its own.
        button.setOnClickListener(model.getClickListener());

        ThemeHelper.applyTheme(button, ThemeConfig.create().setTextColorKey("color-text"));
        ViewUtils.setFocusStyle(button);
        // The theme text color, focus style and state colors are applied first. The ColorStateList
        // below is set last, so it replaces whatever text color the button had at that point.
        ThemeHelper.applyTheme(button, ThemeConfig.create().setStateColorKeys(new String[]{"color-button-light", "color-button"}));

        // Colors pair with the states below by index. For example, a focused button that is not
        // pressed or selected matches the third entry and draws red.
        int[] colors = new int[] {
                Color.RED,
                Color.RED,
                Color.RED,
                Color.WHITE
        };
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_focused },
                StateSet.WILD_CARD
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        button.setTextColor(colorStateList);
    }

    @Override
    protected void focusContent() {
        button.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return this.button != null && button.isFocused();
    }

    /**
     * Gives callers the button itself, for example to manage focus or attach handlers from
     * outside.
     */
    public Button getActionView() {
        return button;
    }
}
