/*
 * Wires the details screen for one RecordingCollection: bind builds a header controller and a list
 * presenter, binds each to its own view with the collection, then hands them to the details view.
 * Both take this controller's theme and localization providers, and the presenter also gets the
 * content actions. Each bind call creates new child objects instead of reusing earlier ones.
 */
package tv.fenlebex.android.mycontent.module.lib.details

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.DetailsContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.lib.controller.recording_header.RecordingHeaderController
import tv.fenlebex.android.mycontent.module.lib.controller.recording_list.RecordingListPresenter
import tv.fenlebex.android.mycontent.module.lib.controller.recording_list.RecordingListViewActions

internal class DetailsController(
    val view: DetailsContract.DetailsView,
    val contentActions: MyContentActions,
    val localizationProvider: LocalizationProvider,
    val themeProvider: ThemeProvider
) {
    fun bind(
        collection: RecordingCollection,
        headerView: RecordingHeaderContract.RecordingHeaderView,
        recordingListView: RecordingListContract.RecordingListView
    ) {

        // Bound before it is handed to the details view, so the view receives a controller already
        // bound to the collection.
        val headerController = RecordingHeaderController(themeProvider, localizationProvider)
        headerController.bind(collection, headerView)
        view.setRecordingHeaderController(headerController)

        val recordingListPresenter =  RecordingListPresenter(
            recordingListView,
            contentActions,
            themeProvider,
            localizationProvider
        )
        // The actions object is given the same list view and this presenter.
        recordingListPresenter.bind(collection,
            RecordingListViewActions(
        recordingListView,
        recordingListPresenter
        )
        )
        // The presenter itself is passed as the list actions, not the RecordingListViewActions
        // built above.
        view.setRecordingListActions(recordingListPresenter)


    }


}
