/*
 * Describes a browse card as a themed view object whose properties a card controller sets when it
 * binds a RecordingCollection. BrowseFragment builds a RecordingCardController for each card with
 * the grid's RecordingsType, and afterwards changes only the card's focus state as the selection
 * moves.
 */
package tv.fenlebex.android.mycontent.module.lib.contract

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.presentation.BrowseFragment

/**
 * Card of one recording collection on the browse screen: its theme, the card view and its
 * controller.
 */
interface RecordingCardContract {
    interface Themes {
        interface RecordingCardTheme {
            val imageType: Int
            val title: String
            val selectedImageType: Int
            val backgroundColor: Int
            val titleColor: Int
            val subtitleColor: Int
            val titleTextSize: Int
            val subtitleTextColor: Int
            val subtitleTextSize: Int
            val cardBorderSize: Int
            val emptyCardBackground: Int
        }
    }

    /**
     * The card view's settable state; FOCUSED marks the card the browse selection is on and NORMAL
     * marks every other card.
     */
    interface Focus {
        var state: FocusState
        var actions: RecordingCardViewActions?
        var theme: Themes.RecordingCardTheme?
        var locked: Boolean
        var empty: Boolean
        var title: String?
        var details: String?
        var posterUrl: String?

        enum class FocusState { FOCUSED, NORMAL }
    }

    interface RecordingCardViewActions

    interface RecordingCardController {
        val localizationProvider: LocalizationProvider
        val themeProvider: ThemeProvider
        /**
         * Tells the controller whether the card sits in the series grid or the singles grid.
         */
        val recordingsType: BrowseFragment.RecordingsType
        var view: Focus?

        fun bind(collection: RecordingCollection, view: Focus)
    }
}
