/*
 * Fills an ItemSelection view with a Recording's formatted fields and moves the view between
 * NORMAL, SELECTED and REMOVING on focus and left/right navigation. Every state check and change
 * goes through view, so bind must run first. Until then, navigation returns false and setViewState
 * does nothing. The state passed to the constructor takes effect only when bind runs.
 */
package tv.fenlebex.android.mycontent.module.lib.recordingrow

import java.text.SimpleDateFormat
import java.util.Locale
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.ItemSelection
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingItemView
import tv.fenlebex.android.mycontent.module.lib.model.Recording

class RecordingRowControllerImpl(
    val themeProvider: ThemeProvider,
    override val recording: Recording,
    private var state: ItemSelection.ItemState = ItemSelection.ItemState.NORMAL
) : RecordingItemView {
    override var view: ItemSelection? = null


    private val dateFormat = SimpleDateFormat("dd MMM", Locale.ENGLISH)
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

    override fun bind(view: ItemSelection) {
        this.view = view
        setViewState(state)
        this.view?.apply {
            // The actions object also assigns itself to view.actions in its init block, so this
            // stores the same instance again.
            actions = RecordingRowViewActionsImpl(view, this@RecordingRowControllerImpl)
            data = recording
            theme = themeProvider.createRecordingStyle()
            // For example, a date formatted as "05 Mar" is shown as "05 MAR".
            date = dateFormat.format(recording.date).toUpperCase()
            time = timeFormat.format(recording.startTime)
            channelName = recording.channelName
            title = recording.title
            duration = formatDuration(recording.duration)
            showPlayIcon = recording.showPlayIcon
        }
    }

    /**
     * Integer division drops leftover milliseconds. For example, 3,725,000 ms gives 3725 s, 62 min
     * and 1 h, so "1:02:05", while 125,000 ms has no hours and gives "02:05".
     */
    private fun formatDuration(durationMillis: Long): String {
        val seconds = durationMillis / 1000;
        val minutes = seconds / 60;
        val hours = minutes / 60;
        return if (hours > 0)
            String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
        else
            String.format("%02d:%02d", minutes % 60, seconds % 60);
    }

    /**
     * Called when the [ItemSelection] gains the focus.
     */
    override fun rowGotFocus() {
        // Only a NORMAL row is promoted, so focus leaves a SELECTED or REMOVING row unchanged.
        if (view?.state == ItemSelection.ItemState.NORMAL) {
            setViewState(ItemSelection.ItemState.SELECTED)
        }
    }

    /**
     * Moves a selected row into the removing state.
     */
    override fun navigateLeft(): Boolean {
        // Returns true only when the state actually changed.
        if (view?.state == ItemSelection.ItemState.SELECTED) {
            setViewState((ItemSelection.ItemState.REMOVING))
            return true
        } else {
            return false
        }
    }

    /**
     * Moves a row in the removing state back to the selected state.
     */
    override fun navigateRight(): Boolean {
        if (view?.state == ItemSelection.ItemState.REMOVING) {
            setViewState(ItemSelection.ItemState.SELECTED)
            return true
        } else {
            return false
        }
    }

    /**
     * Set a new view state
     */
    override fun setViewState(state: ItemSelection.ItemState) {
        if (view?.state != state) {
            view?.state = state;
        }
    }
}
