/*
 * Routes input from the browse view to the browse controller: a click opens details for the
 * current selection, and each arrow direction becomes a selection move. The controller's Boolean
 * result is passed back unchanged.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.browse

import tv.fenlebex.android.mycontent.module.lib.contract.BrowseContract
import tv.fenlebex.android.mycontent.module.lib.navigation.NavigationHelper

class BrowseViewActions(val view: BrowseContract.BrowseView, val controller: BrowseContract.BrowseController): BrowseContract.BrowseViewActions {
    override fun onClick(): Boolean {
        return controller.showDetailsForCurrentlySelectedCollection()
    }

    override fun onDirectionalNavigation(direction: NavigationHelper.Move.Direction): Boolean {

        // Used as an expression without an else, this when must cover every Direction value, so a
        // new direction needs its own branch here.
        return when (direction) {
            NavigationHelper.Move.Direction.LEFT -> {
                // Left and right step one place through the joined series-then-singles order, so
                // they can wrap across rows, while up and down move by whole rows.
                controller.selectPreviousElement()
            }
            NavigationHelper.Move.Direction.UP -> {
                controller.selectElementInPreviousRow()
            }
            NavigationHelper.Move.Direction.RIGHT -> {
                controller.selectNextElement()
            }
            NavigationHelper.Move.Direction.DOWN -> {
                controller.selectElementInNextRow()
            }
        }
    }
}
