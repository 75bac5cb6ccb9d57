/*
 * Builds the channel-categories menu entry from its text key and the settings_channels_icon
 * drawable obtained through ThemeHelper, with null as the third argument.
 */
package tv.fenlebex.settings.item.menu;

import android.content.Context;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Represents channel categories menu item.
 */
public class ChannelCategoriesMenuItem extends SettingsCategoryModel {
    public ChannelCategoriesMenuItem(Context context) {
        super(TextKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES,
                ThemeHelper.getDrawable(R.drawable.settings_channels_icon, false), null);
    }
}
