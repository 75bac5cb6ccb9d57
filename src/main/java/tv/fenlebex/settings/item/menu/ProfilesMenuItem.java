/*
 * Builds the profiles menu entry from its text key and the settings_profile_icon drawable obtained
 * through ThemeHelper, with null as the last argument.
 */
package tv.fenlebex.settings.item.menu;

import android.content.Context;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Represents profiles menu item.
 */
public class ProfilesMenuItem extends SettingsCategoryModel {
    public ProfilesMenuItem(Context context) {
        super(TextKey.BEETV_SETTINGS_ITEM_PROFILES,
                ThemeHelper.getDrawable(R.drawable.settings_profile_icon, false), null);
    }
}
