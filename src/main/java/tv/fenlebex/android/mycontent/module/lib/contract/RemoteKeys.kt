package tv.fenlebex.android.mycontent.module.lib.contract

/**
 * Browse screen as the app sees it: its theme, and the browse view with its focus query.
 */
interface RemoteKeys {
    interface Themes {
        interface RemoteKeysTheme {
            val backgroundColor: Int
            val headerBackgroundColor: Int
            val subtitleColor: Int
            val textColor: Int
            val headerTextSize: Int
            val selectedColor: Int
            val noContentTextSize: Int
            val noContentColor: Int
            val navigationUpIcon: Int
            val navigationUpSelectedIcon: Int
            val navigationDownIcon: Int
            val navigationDownSelectedIcon: Int
        }
    }

    interface BrowseView : BrowseContract.BrowseView {
        fun hasFocusableItem(): Boolean

        enum class BrowseViewState { SINGLES_SELECTED, SERIES_SELECTED }
    }
}
