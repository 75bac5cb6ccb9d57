/*
 * A settings row whose control is a close-icon image button tinted white. Clicking it runs
 * onAction on the model's entry when one is present. Focus that reaches the row is forwarded to
 * the button, and isFocused reports the button's focus.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import tv.fenlebex.settings.item.field.DeleteSettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class SettingDeleteItemLayout extends AbstractSettingItemLayout {

    private DeleteSettingItem model;
    private ImageView deleteButton;

    public SettingDeleteItemLayout(Context context, DeleteSettingItem model) {
        super(context, R.layout.layout_settings_second_lvl_delete, model);
        this.model = model;

        this.initButton();
    }

    private void initButton() {
        deleteButton = findViewById(R.id.delete_button);
        ThemeHelper.applyTheme(deleteButton, ThemeConfig.create().setImageResId(R.drawable.close_icon));
        // SRC_ATOP paints white only over the icon's opaque pixels, so the icon keeps its shape
        // and transparency.
        deleteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ViewUtils.setFocusStyle(deleteButton);

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // When the model has no entry, a click does nothing.
                if (model.getEntry() != null) {
                    model.getEntry().onAction();
                }
            }
        });
    }

    @Override
    protected void focusContent() {
        deleteButton.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return deleteButton != null && deleteButton.isFocused();
    }

    /**
     * Gives callers the image button, for example to manage focus from outside.
     */
    public View getActionView() {
        return deleteButton;
    }
}
