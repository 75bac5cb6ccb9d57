package tv.fenlebex.settings.item.menu;

import android.graphics.drawable.Drawable;

import java.util.List;

import tv.fenlebex.utils.strings.TextKey;

/**
 * A settings menu category: its title, its icon and its rows. Categories whose rows are loaded
 * later have no entries.
 */
public class SettingsCategoryModel {

    private TextKey titleKey;
    private Drawable icon;
    private List<SettingsEntry> entries;

    public SettingsCategoryModel(TextKey titleKey, Drawable icon, List<SettingsEntry> entries) {
        this.titleKey = titleKey;
        this.icon = icon;
        this.entries = entries;
    }

    public TextKey getTitleKey() {
        return titleKey;
    }

    public Drawable getIcon() {
        return icon;
    }

    public List<SettingsEntry> getEntries() {
        return entries;
    }
}
