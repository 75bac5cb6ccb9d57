package tv.fenlebex.settings.item.field;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Base of the second-level setting rows: a title and the type of row that shows it.
 */
public class SettingItem {

    private TextKey titleKey;
    private String title;
    private SettingItemType type;

    public SettingItem(TextKey titleKey, SettingItemType type) {
        this.titleKey = titleKey;
        this.type = type;
    }

    public SettingItem(String title, SettingItemType type) {
        this.title = title;
        this.type = type;
    }

    public SettingItemType getType() {
        return type;
    }

    /**
     * The plain title when one was given, otherwise the current translation of the title key.
     */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        return LocalizationManager.getInstance().get(titleKey, String.class);
    }

    protected static String translate(TextKey key) {
        return key == null ? null : LocalizationManager.getInstance().get(key, String.class);
    }
}
