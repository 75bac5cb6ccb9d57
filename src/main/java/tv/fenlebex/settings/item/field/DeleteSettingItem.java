/*
 * Holds a delete-action setting tagged with SettingItemType.DELETE. The action listener is stored
 * as given, null included, and handed back unchanged by getEntry.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.callback.ActionListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Setting field for providing delete action.
 */
public class DeleteSettingItem extends SettingItem {

    private ActionListener entry;

    public DeleteSettingItem(TextKey category, ActionListener entry) {
        super(category, SettingItemType.DELETE);

        this.entry = entry;
    }

    public ActionListener getEntry() {
        return entry;
    }
}
