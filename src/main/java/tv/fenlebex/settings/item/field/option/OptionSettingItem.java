package tv.fenlebex.settings.item.field.option;

import java.util.List;

import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Base class for predefined setting items.
 */
public abstract class OptionSettingItem<T> extends CallbackSettingItem<T> {

    private List<T> options;
    private int selectedIndex;

    /**
     * Options are fixed here. selectedIndex is stored unchecked, so callers must keep it within
     * the options list.
     */
    public OptionSettingItem(TextKey category, int selectedIndex, List<T> options, SettingsCallback<T> callback) {
        super(category, callback);
        this.options = options;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns list of available options.
     */
    public List<T> getOptions() {
        return options;
    }

    /**
     * Returns index of selected option.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Converts options to label list.
     */
    public abstract List<String> getOptionLabels();
}
