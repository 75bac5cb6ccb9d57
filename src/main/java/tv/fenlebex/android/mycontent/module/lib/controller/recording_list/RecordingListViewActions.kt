/*
 * Maps direction keys and select presses onto a three-mode state machine kept in view.changeType:
 * NORMAL, REMOVING_ELEMENT and REMOVING_ALL. move hands each direction to its own handler, which
 * reads the mode, may ask the controller whether focus can move, sets item states to NORMAL or
 * REMOVING and switches the mode. select then runs the controller action that matches the current
 * mode.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_list

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.ItemSelection
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.ItemSelection.ItemState
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract.DirectionKeys.Direction
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract.RecordingListView

class RecordingListViewActions(
        val view: RecordingListContract.RecordingListView,
        val controller: RecordingListContract.RecordingListController) : RecordingListContract.DirectionKeys {


    /**
     * The when covers all four directions, so it needs no else branch, and the result is whatever
     * the matching handler returns.
     */
    override fun move(direction: Direction): Boolean {

        return when(direction) {
            Direction.LEFT ->  navigateLeft()
            Direction.UP -> navigateUp()
            Direction.RIGHT -> navigateRight()
            Direction.DOWN -> navigateDown()
        }

    }

    /**
     * The mode at the moment of the press picks the controller action, and every mode returns
     * true.
     */
    override fun select(): Boolean {
        when(view.changeType) {
            RecordingListView.ChangeType.NORMAL -> controller.select()
            RecordingListView.ChangeType.REMOVING_ELEMENT -> controller.removeElement()
            RecordingListView.ChangeType.REMOVING_ALL -> controller.removeAll()
        }
        return true
    }


    /**
     * In NORMAL the result is whether the focused item is selected, or false when nothing is
     * focused. In REMOVING_ELEMENT, a selected focused item drops the mode back to NORMAL and
     * yields true. A null item yields false. REMOVING_ALL yields true.
     */
    private fun navigateLeft(): Boolean {

        if(view.changeType == RecordingListView.ChangeType.NORMAL) {
            return controller.focusedItem?.isSelected()?: false
        }

        if(view.changeType == RecordingListView.ChangeType.REMOVING_ELEMENT) {
            val focussedItem = controller.focusedItem
            val old = focussedItem?.isSelected()
            if(old == true) view.changeType = RecordingListView.ChangeType.NORMAL
            return old!= null && (old == true)
        }

        return true
    }

    private fun navigateUp(): Boolean {


        if(view.changeType == RecordingListView.ChangeType.NORMAL) {
            return controller.canMoveUp()
        }


        //navigate Up within REMOVING ELEMENT
        if(view.changeType == RecordingListView.ChangeType.REMOVING_ELEMENT) {
            val focussedItem = controller.focusedItem

            // focussedItem was read before canMoveUp. It is reset to NORMAL, while REMOVING goes
            // to whatever focusedItem reports after the call.
            if(controller.canMoveUp()) {
                focussedItem?.state = ItemState.NORMAL
                controller.focusedItem?.state =  ItemSelection.ItemState.REMOVING
            } else {
                // With no row above, removal widens to all items and every item view shows
                // REMOVING.
                controller.prepareRemoveAll()
                view.changeType = RecordingListView.ChangeType.REMOVING_ALL
                view.itemViews?.forEach { it.state = ItemSelection.ItemState.REMOVING }
            }


            return true
        }

        //navigate Up within REMOVING ALL

        if(view.changeType == RecordingListView.ChangeType.REMOVING_ALL) {
            // Up from REMOVING_ALL cancels it, puts every item view back to NORMAL and returns
            // false.
            view.changeType = RecordingListView.ChangeType.NORMAL
            view.itemViews?.forEach { it.state = ItemSelection.ItemState.NORMAL }
            return false
        }

        return true
    }

    private fun navigateRight(): Boolean {
        if(view.changeType == RecordingListView.ChangeType.REMOVING_ALL) {
            return true
        }

        // A null focused item counts as not removable, so the mode stays unchanged and the result
        // is false.
        val item = controller.focusedItem
        if(item?.isRemovable == true) {
            view.changeType = RecordingListView.ChangeType.REMOVING_ELEMENT
            return true
        }
        return false
    }

    private fun navigateDown(): Boolean {


        if(view.changeType == RecordingListView.ChangeType.NORMAL) {
            return if(controller.canMoveDown()) true else  false
        }


        //navigate Down within REMOVING ELEMENT
        if(view.changeType == RecordingListView.ChangeType.REMOVING_ELEMENT) {
            val focussedItem = controller.focusedItem

            if(controller.canMoveDown()) {
                focussedItem?.state = ItemState.NORMAL
                controller.focusedItem?.state =  ItemSelection.ItemState.REMOVING
                return true
            } else {
                // At the bottom the REMOVING marker is cleared and single-item removal ends with
                // false.
                controller.focusedItem?.state = ItemSelection.ItemState.NORMAL
                view.changeType = RecordingListView.ChangeType.NORMAL
                return false
            }
        }

        //navigate Down within REMOVING ALL
        if(view.changeType == RecordingListView.ChangeType.REMOVING_ALL) {
            // Going down keeps REMOVING only on the item view whose recordingId matches the
            // focused item's, and narrows the mode to REMOVING_ELEMENT. With no next item the mode
            // returns to NORMAL.
            if(controller.canMoveToNext()) {
                controller.focusedItem?.let {
                    it.state = ItemState.REMOVING

                    view.itemViews?.filter  {  item -> item.data?.recordingId != it.data?.recordingId }
                            ?.forEach { it.state = ItemState.NORMAL }
                }

                view.changeType = RecordingListView.ChangeType.REMOVING_ELEMENT
                return true
            } else {
                view.changeType = RecordingListView.ChangeType.NORMAL
                return false
            }
        }



        return false
    }



}
