/*
 * Connects the details list's view and its controller. The view holds the row controllers and a
 * DirectionKeys handler that the presenter installs in bind. RecordingListPresenter implements the
 * controller: it keeps the focused row and plays or deletes recordings through MyContentActions.
 */
package tv.fenlebex.android.mycontent.module.lib.contract

/**
 * Recording list of the details dialog: its theme, the list view, its controller and the D-pad
 * entry points.
 */
interface RecordingListContract {
    interface Themes {
        interface RecordingListTheme {
            val backgroundColor: Int
            val headerBackgroundColor: Int
            val headerTextColor: Int
            val headerTextSize: Int
            val headerAccentColor: Int
            val headerSelectedColor: Int
            val headerIconColor: Int
            val removingAllTextSize: Int
            val binIcon: Int
            val binSelectedIcon: Int
            val navigationUpIcon: Int
            val navigationUpSelectedIcon: Int
            val navigationDownIcon: Int
            val navigationDownSelectedIcon: Int
        }
    }

    interface RecordingListView {
        var changeType: ChangeType
        val itemViews: List<RecordingItemContract.ItemSelection>?
        var directionKeys: DirectionKeys?
        var items: List<RecordingItemContract.RecordingItemView>

        /**
         * The presenter sets NORMAL after each confirmed delete.
         */
        enum class ChangeType { NORMAL, REMOVING_ELEMENT, REMOVING_ALL }
    }

    interface RecordingListController {
        val listView: RecordingListView
        val focusedItem: RecordingItemContract.ItemSelection?

        fun select()
        fun removeElement()
        fun removeAll()
        /**
         * In RecordingListPresenter these do more than test: they move the focus one row when they
         * can and return whether they did.
         */
        fun canMoveUp(): Boolean
        fun canMoveDown(): Boolean
        fun canMoveToNext(): Boolean
        /**
         * Clears the focus, so that canMoveToNext starts again from the first row.
         */
        fun prepareRemoveAll()
    }

    interface DirectionKeys {
        fun select(): Boolean
        fun move(direction: Direction): Boolean

        enum class Direction { UP, RIGHT, LEFT, DOWN }
    }
}
