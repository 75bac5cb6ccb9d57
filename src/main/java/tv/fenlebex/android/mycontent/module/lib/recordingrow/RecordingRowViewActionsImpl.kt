/*
 * Links a row's view to its controller by registering itself as the view's actions while it is
 * being constructed, holding both references but defining no further behaviour.
 */
package tv.fenlebex.android.mycontent.module.lib.recordingrow

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.ItemSelection
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingItemView
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingRowViewActions

class RecordingRowViewActionsImpl(
    private val view: ItemSelection,
    private val controller: RecordingItemView
) : RecordingRowViewActions {

    init {
        view.actions = this
    }
}
