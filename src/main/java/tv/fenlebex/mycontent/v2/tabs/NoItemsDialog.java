/*
 * Holds the localization and a listener for a no-items notice; the listener interface declares no
 * methods.
 */
package tv.fenlebex.mycontent.v2.tabs;

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider;

public class NoItemsDialog {
    private LocalizationProvider localization;
    private NoItemsListener listener;

    protected NoItemsDialog(LocalizationProvider localization, NoItemsListener noItemsListener) {
        this.localization = localization;
        this.listener = noItemsListener;
    }

    public interface NoItemsListener {
    }
}
