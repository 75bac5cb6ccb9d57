package tv.fenlebex.settings.item.field.option;

import android.content.Context;

import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.contract.callback.SettingsLoadCallback;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Item that asynchronously loads its options.
 */
public abstract class AsyncSettingItem<T> extends CallbackSettingItem<T> {

    /**
     * Options are not known at construction. load supplies them later through a
     * SettingsLoadCallback.
     */
    public AsyncSettingItem(TextKey category, SettingsCallback<T> callback) {
        super(category, callback);
    }

    /**
     * Loads available options and passes them to the given callback.
     */
    public abstract void load(Context context, SettingsLoadCallback<T> callback);
}
