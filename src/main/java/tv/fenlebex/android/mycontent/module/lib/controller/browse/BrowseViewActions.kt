package tv.fenlebex.android.mycontent.module.lib.controller.browse

import tv.fenlebex.android.mycontent.module.lib.contracts.BrowseContract

/**
 * Forwards clicks and directional moves to the controller and returns its result unchanged.
 */
class BrowseViewActions(val view: BrowseContract.BrowseView, val controller: BrowseContract.BrowseController): BrowseContract.BrowseViewActions {
    override fun onClick(): Boolean {
        return controller.showDetailsForCurrentlySelectedCollection()
    }

    override fun onDirectionalNavigation(direction: BrowseContract.BrowseViewActions.Direction): Boolean {

        // Used as an expression over the Direction enum, so this when must stay exhaustive: a new
        // Direction constant fails to compile until handled here.
        return when (direction) {
            BrowseContract.BrowseViewActions.Direction.LEFT -> {
                controller.selectPreviousElement()
            }
            BrowseContract.BrowseViewActions.Direction.UP -> {
                controller.selectElementInPreviousRow()
            }
            BrowseContract.BrowseViewActions.Direction.RIGHT -> {
                controller.selectNextElement()
            }
            BrowseContract.BrowseViewActions.Direction.DOWN -> {
                controller.selectElementInNextRow()
            }
        }
    }
}
