/*
 * Drives the recording list of the details dialog. bind stores the collection and builds one row
 * controller per recording, with the first row selected. The move methods shift focusedIndex,
 * select plays the focused recording, and both remove methods wait for the app's confirmation.
 * After a confirmed single delete the rows are rebuilt without that recording, and the focus keeps
 * its index, clamped to the new end.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_list

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.ItemSelection
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingItemView
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract
import tv.fenlebex.android.mycontent.module.lib.model.Recording
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.lib.recordingrow.RecordingRowControllerImpl

/**
 * Keeps the focused row of a collection's recording list, and plays or deletes recordings through
 * the app's MyContentActions (deletes after the app's confirmation).
 */
class RecordingListPresenter(
    private val view: RecordingListContract.RecordingListView,
    private val contentActions: MyContentActions,
    private val themeProvider: ThemeProvider,
    private val localizationProvider: LocalizationProvider
) : RecordingListContract.RecordingListController {

    /**
     * lateinit: removeAll reads collection.id, so bind must run before removeAll is called.
     */
    private lateinit var collection: RecordingCollection
    private var rows: List<RecordingItemView> = emptyList()

    /**
     * -1 means no row has the focus.
     */
    private var focusedIndex = -1

    override val listView: RecordingListContract.RecordingListView
        get() = view

    /**
     * Null when focusedIndex is -1 or past the last row, because getOrNull returns null for any
     * index out of range.
     */
    override val focusedItem: ItemSelection?
        get() = rows.getOrNull(focusedIndex)?.view

    fun bind(collection: RecordingCollection, directionKeys: RecordingListContract.DirectionKeys) {
        this.collection = collection
        view.directionKeys = directionKeys
        // A null recordings list is shown as an empty list, which leaves focusedIndex at -1.
        show(collection.recordings ?: emptyList(), 0)
    }

    /**
     * Shows the recordings with the row at focus selected.
     */
    private fun show(recordings: List<Recording>, focus: Int) {
        // Clamping keeps the focus on a real row after a delete: with 3 rows and the focus on row
        // 2, deleting row 2 leaves 2 rows, and the focus becomes 1.
        focusedIndex = if (recordings.isEmpty()) -1 else focus.coerceIn(0, recordings.size - 1)
        // New row controllers are made on every show, so any state set on the old rows is dropped.
        rows = recordings.mapIndexed { index, recording ->
            RecordingRowControllerImpl(themeProvider, recording,
                if (index == focusedIndex) ItemSelection.ItemState.SELECTED else ItemSelection.ItemState.NORMAL)
        }
        view.items = rows
    }

    private fun moveFocus(index: Int) {
        // getOrNull skips the reset when no row had the focus, as after prepareRemoveAll.
        rows.getOrNull(focusedIndex)?.setViewState(ItemSelection.ItemState.NORMAL)
        focusedIndex = index
        // index must be in range, or rows[index] throws; canMoveUp and canMoveDown check it before
        // calling.
        rows[index].rowGotFocus()
    }

    override fun canMoveUp(): Boolean {
        if (focusedIndex > 0) {
            moveFocus(focusedIndex - 1)
            return true
        }
        return false
    }

    override fun canMoveDown(): Boolean {
        // With no rows, focusedIndex is -1 and rows.size - 1 is also -1, so the test fails and
        // nothing moves.
        if (focusedIndex < rows.size - 1) {
            moveFocus(focusedIndex + 1)
            return true
        }
        return false
    }

    /**
     * After prepareRemoveAll no row has the focus; this gives it to the first row again without
     * changing the rows' states (the caller sets them).
     */
    override fun canMoveToNext(): Boolean {
        // Starting from -1, this reaches row 0 when there is at least one row, and each further
        // call steps one row on.
        if (focusedIndex + 1 < rows.size) {
            focusedIndex++
            return true
        }
        return false
    }

    override fun prepareRemoveAll() {
        focusedIndex = -1
    }

    override fun select() {
        // Does nothing when no row has the focus.
        rows.getOrNull(focusedIndex)?.let { contentActions.playRecording(it.recording.recordingId) }
    }

    override fun removeElement() {
        // The row is captured here, so the confirm callback deletes this row even if the focus
        // moves before the app answers.
        val row = rows.getOrNull(focusedIndex) ?: return
        contentActions.confirmDelete(object : MyContentActions.ConfirmationDialogResult {
            override fun confirm() {
                if (contentActions.onDeleteRequested(row.recording.recordingId)) {
                    view.changeType = RecordingListContract.RecordingListView.ChangeType.NORMAL
                    // Filters by reference (!==), so only this exact Recording object is removed,
                    // even if another one has equal fields; focusedIndex is read when confirm
                    // runs.
                    show(rows.map { it.recording }.filter { it !== row.recording }, focusedIndex)
                }
            }

            override fun cancel() {
            }
        })
    }

    override fun removeAll() {
        contentActions.confirmDeleteAll(object : MyContentActions.ConfirmationDialogResult {
            override fun confirm() {
                // Deletes the whole collection by its id and, on success, empties the list, which
                // leaves no row with the focus.
                if (contentActions.deleteItemById(collection.id)) {
                    view.changeType = RecordingListContract.RecordingListView.ChangeType.NORMAL
                    show(emptyList(), 0)
                }
            }

            override fun cancel() {
            }
        })
    }
}
