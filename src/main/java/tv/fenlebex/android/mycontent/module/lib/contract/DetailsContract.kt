package tv.fenlebex.android.mycontent.module.lib.contract

/**
 * Details dialog of one collection: it holds the header controller and the list controller.
 */
interface DetailsContract {
    interface DetailsView {
        var state: State
        var header: RecordingHeaderContract.RecordingHeaderController
        var list: RecordingListContract.RecordingListController

        fun setRecordingHeaderController(controller: RecordingHeaderContract.RecordingHeaderController) {
            header = controller
        }

        fun setRecordingListActions(controller: RecordingListContract.RecordingListController) {
            list = controller
        }

        enum class State { NORMAL }
    }
}
