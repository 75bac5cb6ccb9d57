/*
 * No-argument callback of the settings package, fired for one action.
 */
package tv.fenlebex.settings.contract.callback;

public interface ActionListener {
    void onAction();
}
