/*
 * Receives a boolean value; SwitchSettingItem rows hold one as their listener.
 */
package tv.fenlebex.settings.contract.callback;

public interface BooleanListener {
    void onValueChanged(boolean value);
}
