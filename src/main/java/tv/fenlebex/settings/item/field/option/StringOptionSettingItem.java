/*
 * A dropdown setting whose options are plain strings, so the label list is the option list itself.
 */
package tv.fenlebex.settings.item.field.option;

import java.util.List;

import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Basic setting item with string options.
 */
public class StringOptionSettingItem extends OptionSettingItem<String> {

    public StringOptionSettingItem(TextKey category, int selectedIndex, List<String> options, SettingsCallback<String> callback) {
        super(category, selectedIndex, options, callback);
    }

    /**
     * Options are already labels
     */
    @Override
    public List<String> getOptionLabels() {
        // Returns the same list instance as getOptions, not a copy.
        return getOptions();
    }
}
