/*
 * Receives one int; NumberSelectSettingItem and RadioSettingItem each hold one.
 */
package tv.fenlebex.settings.contract.callback;

public interface IntSelectListener {
    void onSelected(int value);
}
