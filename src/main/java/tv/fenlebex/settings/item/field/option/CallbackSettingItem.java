package tv.fenlebex.settings.item.field.option;

import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.field.SettingItemType;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Base class for callback setting item that contain options.
 */
public abstract class CallbackSettingItem<T> extends SettingItem {

    private SettingsCallback<T> callback;

    public CallbackSettingItem(TextKey category, SettingsCallback<T> callback) {
        // Every callback-based item is a DROPDOWN, whatever the subclass. The callback later
        // receives the selected index and value.
        super(category, SettingItemType.DROPDOWN);

        this.callback = callback;
    }

    /**
     * Get callback used when item has been selected
     */
    public SettingsCallback<T> getCallback() {
        return callback;
    }
}
