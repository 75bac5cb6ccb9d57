/*
 * Defines a generic listener that receives a selected index with its value, or an empty notice.
 */
package tv.fenlebex.settings.contract.callback;

public interface SettingsCallback<T> {
    void onLoaded(int selectedIndex, T value);
    void onEmpty();
}
