package tv.fenlebex.android.mycontent.module.lib.controller.recording_card

import tv.fenlebex.android.mycontent.module.lib.contracts.RecordingCardContract

internal class RecordingCardViewActions(
    private val view: RecordingCardContract.RecordingCardView,
    private val controller: RecordingCardContract.RecordingCardController
) : RecordingCardContract.RecordingCardViewActions {

    /**
     * Constructing this registers it with the view, so creating it is enough to attach it.
     */
    init {
        view.setActions(this)
    }

}
