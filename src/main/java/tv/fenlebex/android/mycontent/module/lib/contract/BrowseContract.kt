/*
 * Splits the browse screen into a passive view, a controller that owns the selection, and
 * callbacks from the view back to the controller. The controller fills the view from a
 * ContentCollection and marks cards through the select and deselect calls. The view turns keys
 * into BrowseViewActions, and their boolean results decide whether a key counts as handled.
 */
package tv.fenlebex.android.mycontent.module.lib.contract

import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.model.ContentCollection
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.lib.navigation.NavigationHelper

/**
 * Browse screen: the series grid followed by the singles grid, one global selection over both.
 */
interface BrowseContract {
    interface BrowseView {
        var seriesList: List<RecordingCollection>?
        var singlesList: List<RecordingCollection>?

        fun setActions(actions: BrowseViewActions)
        fun setSeriesTitle(title: String)
        fun setSinglesTitle(title: String)
        fun setSeriesEmptyMessage(message: String)
        fun setSinglesEmptyMessage(message: String)
        fun selectSeriesElement(index: Int)
        fun deselectSeriesElement(index: Int)
        fun selectSinglesElement(index: Int)
        fun deselectSinglesElement(index: Int)
        fun setNavigationEnabled(enabled: Boolean)
        fun showDetails(collection: RecordingCollection)
        /**
         * The grid width the controller needs to step a whole row up or down; BrowseFragment
         * returns 4 for both grids.
         */
        fun getColumnCount(): Int
        fun setState(state: RemoteKeys.BrowseView.BrowseViewState)
        fun showSeriesScrollIndicator()
        fun hideSeriesScrollIndicator()
        fun showSinglesScrollIndicator()
        fun hideSinglesScrollIndicator()
    }

    interface BrowseController {
        var view: BrowseView
        var contentActions: MyContentActions

        fun bind(myContent: ContentCollection)
        /**
         * Each select method returns whether the selection moved; false lets the view leave the
         * key unhandled for the host.
         */
        fun selectNextElement(): Boolean
        fun selectPreviousElement(): Boolean
        fun selectFirstElement(): Boolean
        fun selectElementInNextRow(): Boolean
        fun selectElementInPreviousRow(): Boolean
        fun selectElementWithGlobalIndex(globalIndex: Int): Boolean
        fun showDetailsForCurrentlySelectedCollection(): Boolean
    }

    interface BrowseViewActions {
        fun onClick(): Boolean
        fun onDirectionalNavigation(direction: NavigationHelper.Move.Direction): Boolean
    }
}
