/*
 * Actions object for a recording card; it keeps the card view and its controller and, on
 * construction, installs itself as that view's actions.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_card

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract

internal class RecordingCardViewActions(
    private val view: RecordingCardContract.Focus,
    private val controller: RecordingCardContract.RecordingCardController
) : RecordingCardContract.RecordingCardViewActions {

    init {
        view.actions = this
    }

}
