/*
 * Supplies the settings entry of the main menu: its title key, plain and focused icon drawables,
 * and SettingsFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.settings.SettingsFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Settings module
 *
 */
public class SettingsMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public SettingsMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_SETTINGS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return SettingsFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        // Applied when the item gains focus and, while it is selected, also when it loses focus or
        // is restyled after a selection broadcast.
        return R.drawable.menu_settings_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_settings_icon;
    }
}
