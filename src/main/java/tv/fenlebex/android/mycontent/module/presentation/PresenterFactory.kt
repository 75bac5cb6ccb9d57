package tv.fenlebex.android.mycontent.module.presentation

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.callback.Action
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys

/**
 * Creates the browse view (a Fragment) the app hosts on its My Content tab.
 */
class PresenterFactory {
    companion object {
        fun create(themeProvider: ThemeProvider, localizationProvider: LocalizationProvider, action: Action): RemoteKeys.BrowseView {
            return BrowseFragment.newInstance(themeProvider, localizationProvider, action)
        }
    }
}
