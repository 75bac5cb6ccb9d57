/*
 * Holds a SWITCH row's starting on/off state and the BooleanListener for changes. There is no
 * setter, so isChecked always reports the state given at construction, not the switch's current
 * one.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.callback.BooleanListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * On/off row.
 */
public class SwitchSettingItem extends SettingItem {

    private boolean checked;
    private BooleanListener listener;

    public SwitchSettingItem(TextKey title, boolean checked, BooleanListener listener) {
        super(title, SettingItemType.SWITCH);
        this.checked = checked;
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public BooleanListener getListener() {
        return listener;
    }
}
