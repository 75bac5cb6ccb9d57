/*
 * Splits a recording row into a passive ItemSelection view and a RecordingItemView controller that
 * owns one Recording. The list presenter creates one row controller per recording with a NORMAL or
 * SELECTED state and moves the focus with setViewState and rowGotFocus. It reads recording to get
 * the ids it plays and deletes.
 */
package tv.fenlebex.android.mycontent.module.lib.contract

import tv.fenlebex.android.mycontent.module.lib.model.Recording

/**
 * One recording row of the details list: its theme, the row view and the row controller.
 */
interface RecordingItemContract {
    interface RecordingRowContract {
        /**
         * Holds text sizes, a numbered colour palette and three variants each of the play and bin
         * icons: plain, selected and focused.
         */
        interface RecordingRowTheme {
            val rowTitleTextSize: Int
            val rowSubtitleTextSize: Int
            val rowDetailTextSize: Int
            val rowInfoTextSize: Int
            val rowLabelTextSize: Int
            val rowColor1: Int
            val rowColor2: Int
            val rowColor3: Int
            val rowColor4: Int
            val rowColor5: Int
            val rowColor6: Int
            val rowColor7: Int
            val rowColor8: Int
            val rowColor9: Int
            val rowColor10: Int
            val rowColor11: Int
            val rowColor12: Int
            val rowColor13: Int
            val rowColor14: Int
            val rowColor15: Int
            val rowColor16: Int
            val rowColor17: Int
            val rowColor18: Int
            val rowColor19: Int
            val rowColor20: Int
            val rowColor21: Int
            val rowColor22: Int
            val rowColor23: Int
            val rowColor24: Int
            val playIcon: Int
            val playSelectedIcon: Int
            val playFocusedIcon: Int
            val binIcon: Int
            val binSelectedIcon: Int
            val binFocusedIcon: Int
        }
    }

    interface ItemSelection {
        var theme: RecordingRowContract.RecordingRowTheme?
        var date: String?
        var time: String?
        var channelName: String?
        var title: String?
        var duration: String?
        var state: ItemState
        var showPlayIcon: Boolean
        var actions: RecordingRowViewActions?
        var data: Recording?
        fun isSelected(): Boolean
        val isRemovable: Boolean

        /**
         * RecordingListPresenter itself passes only NORMAL and SELECTED to rows.
         */
        enum class ItemState { NORMAL, SELECTED, REMOVING }
    }

    interface RecordingItemView {
        /**
         * The recording this row was built for; the presenter reads its recordingId to play it or
         * to ask for its deletion.
         */
        val recording: Recording
        var view: ItemSelection?

        fun bind(view: ItemSelection)
        /**
         * Called on the row that receives the focus, after the presenter has already set the
         * previous row back to NORMAL.
         */
        fun rowGotFocus()
        fun navigateLeft(): Boolean
        fun navigateRight(): Boolean
        fun setViewState(state: ItemSelection.ItemState)
    }

    interface RecordingRowViewActions
}
