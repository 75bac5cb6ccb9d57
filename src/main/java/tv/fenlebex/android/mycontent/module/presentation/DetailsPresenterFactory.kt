/*
 * Builds the details view for one recording collection by handing the collection and the theme,
 * localization and content-action providers to DetailsFragment.newInstance.
 */
package tv.fenlebex.android.mycontent.module.presentation

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.DetailsContract
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection

/**
 * Creates the details view (a Fragment) of one collection.
 */
class DetailsPresenterFactory {
    companion object {
        /**
         * Lives in the companion, so callers need no factory instance, and returns the fragment
         * typed as DetailsContract.DetailsView, so callers depend only on that contract.
         */
        fun create(collection: RecordingCollection, themeProvider: ThemeProvider,
                   localizationProvider: LocalizationProvider, contentActions: MyContentActions): DetailsContract.DetailsView {
            return DetailsFragment.newInstance(collection, themeProvider, localizationProvider, contentActions)
        }
    }
}
