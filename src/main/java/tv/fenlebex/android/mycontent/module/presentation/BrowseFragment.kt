/*
 * Builds the browse screen in code. A ScrollView wraps a vertical column that holds, first for
 * series and then for singles, a header, an empty message, a four-column card grid and a scroll
 * indicator. The controller pushes lists, titles and empty messages through ViewStateManager under
 * fixed names. Selection calls mark a card focused and scroll it into view. Key presses on the
 * ScrollView go to onKey, which forwards D-pad moves and clicks to the BrowseViewActions the
 * controller registered.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.ViewStateManager
import tv.fenlebex.android.mycontent.module.lib.callback.Action
import tv.fenlebex.android.mycontent.module.lib.contract.BrowseContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys
import tv.fenlebex.android.mycontent.module.lib.controller.recording_card.RecordingCardController
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.lib.navigation.NavigationHelper

/**
 * Browse view: a titled grid of series cards above a titled grid of single-recording cards. The
 * browse controller drives the selection; this view turns D-pad keys into its actions. Values the
 * controller sets before the view exists are kept by a ViewStateManager and applied once it does.
 */
class BrowseFragment : Fragment(), RemoteKeys.BrowseView {

    /**
     * Tells a card controller whether it binds a series or a single collection; fillGrid passes
     * SERIES for the upper grid and SINGLE for the lower one.
     */
    enum class RecordingsType { SERIES, SINGLE }

    companion object {
        /**
         * Used for both grids and returned by getColumnCount, so the controller's row steps and
         * the drawn grids have the same width.
         */
        private const val COLUMNS = 4

        /**
         * Sets the lateinit providers on the new fragment. A fragment built through the empty
         * constructor, as the system does when it recreates one, has them unset, and onCreateView
         * then throws.
         */
        fun newInstance(themeProvider: ThemeProvider, localizationProvider: LocalizationProvider, action: Action): BrowseFragment {
            return BrowseFragment().apply {
                this.themeProvider = themeProvider
                this.localizationProvider = localizationProvider
                // action is also read by showDetails, which acts only when action implements
                // MyContentActions.
                this.action = action
            }
        }
    }

    private lateinit var themeProvider: ThemeProvider
    private lateinit var localizationProvider: LocalizationProvider
    private lateinit var action: Action

    private val viewState = ViewStateManager()
    private var actions: BrowseContract.BrowseViewActions? = null
    /**
     * While false, onKey consumes every key once actions are set, so neither the controller nor
     * the host acts on it.
     */
    private var navigationEnabled = true
    private var state: RemoteKeys.BrowseView.BrowseViewState? = null

    private var scrollView: ScrollView? = null
    private var seriesTitleView: TextView? = null
    private var seriesEmptyView: TextView? = null
    private var seriesGrid: GridLayout? = null
    private var seriesIndicator: ImageView? = null
    private var singlesTitleView: TextView? = null
    private var singlesEmptyView: TextView? = null
    private var singlesGrid: GridLayout? = null
    private var singlesIndicator: ImageView? = null

    /**
     * Cards are kept in grid order, so an index from the controller is a position in these lists;
     * they are cleared when a grid is refilled or the view is destroyed.
     */
    private val seriesCards = ArrayList<RecordingCardView>()
    private val singlesCards = ArrayList<RecordingCardView>()

    override var seriesList: List<RecordingCollection>? = null
        set(value) {
            field = value
            // The lambda uses seriesGrid!!, so it may only run after onCreateView has built the
            // grid; a null list empties the grid.
            viewState.addField("seriesList", value) { fillGrid(seriesGrid!!, seriesCards, it, RecordingsType.SERIES) }
        }

    override var singlesList: List<RecordingCollection>? = null
        set(value) {
            field = value
            viewState.addField("singlesList", value) { fillGrid(singlesGrid!!, singlesCards, it, RecordingsType.SINGLE) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val theme = themeProvider.createBrowseStyle()
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        seriesTitleView = header(theme)
        seriesEmptyView = emptyMessage(theme)
        seriesGrid = GridLayout(context).apply { columnCount = COLUMNS }
        seriesIndicator = ImageView(context).apply { setImageResource(theme.navigationDownIcon) }
        singlesTitleView = header(theme)
        singlesEmptyView = emptyMessage(theme)
        singlesGrid = GridLayout(context).apply { columnCount = COLUMNS }
        singlesIndicator = ImageView(context).apply { setImageResource(theme.navigationDownIcon) }

        listOf(seriesTitleView, seriesEmptyView, seriesGrid, seriesIndicator,
                singlesTitleView, singlesEmptyView, singlesGrid, singlesIndicator).forEach { content.addView(it) }

        return ScrollView(context).apply {
            setBackgroundColor(theme.backgroundColor)
            // The ScrollView itself takes the focus, so it receives the key events that its
            // listener passes to onKey.
            isFocusable = true
            isFocusableInTouchMode = true
            addView(content)
            // Only ACTION_DOWN reaches onKey, and ACTION_UP returns false; a held key repeats
            // ACTION_DOWN, so onKey runs once for each repeat.
            setOnKeyListener { _, keyCode, event -> event.action == KeyEvent.ACTION_DOWN && onKey(keyCode) }
            scrollView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs the lambdas kept while the view did not exist, now that the views they reach
        // through !! are set.
        viewState.apply()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The card lists are cleared together with the views, so select calls throw until the
        // grids are filled again.
        seriesCards.clear()
        singlesCards.clear()
        scrollView = null
    }

    private fun header(theme: RemoteKeys.Themes.RemoteKeysTheme) = TextView(requireContext()).apply {
        setBackgroundColor(theme.headerBackgroundColor)
        setTextColor(theme.textColor)
        textSize = theme.headerTextSize.toFloat()
    }

    private fun emptyMessage(theme: RemoteKeys.Themes.RemoteKeysTheme) = TextView(requireContext()).apply {
        setTextColor(theme.noContentColor)
        textSize = theme.noContentTextSize.toFloat()
        // Stays hidden until setSeriesEmptyMessage or setSinglesEmptyMessage makes it visible.
        visibility = View.GONE
    }

    private fun fillGrid(grid: GridLayout, cards: MutableList<RecordingCardView>, collections: List<RecordingCollection>?,
                         type: RecordingsType) {
        // Clearing first makes a second call replace the cards instead of adding to them.
        grid.removeAllViews()
        cards.clear()
        collections?.forEach { collection ->
            val card = RecordingCardView(requireContext())
            // A new controller is made for each card, and only the card's focus state changes
            // after this bind.
            RecordingCardController(localizationProvider, themeProvider, type).bind(collection, card)
            grid.addView(card)
            cards.add(card)
        }
    }

    /**
     * Arrows move the selection and center/enter opens the selected collection. A key the controller
     * does not take (for example UP from the first row) is left to the host.
     */
    private fun onKey(keyCode: Int): Boolean {
        // Without registered actions, every key falls through to the host.
        val actions = actions ?: return false
        if (!navigationEnabled) {
            return true
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> actions.onDirectionalNavigation(NavigationHelper.Move.Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_UP -> actions.onDirectionalNavigation(NavigationHelper.Move.Direction.UP)
            KeyEvent.KEYCODE_DPAD_RIGHT -> actions.onDirectionalNavigation(NavigationHelper.Move.Direction.RIGHT)
            KeyEvent.KEYCODE_DPAD_DOWN -> actions.onDirectionalNavigation(NavigationHelper.Move.Direction.DOWN)
            // Both OK keys open the details; the device key maps turn DPAD_CENTER (23) into ENTER
            // (66).
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> actions.onClick()
            else -> false
        }
    }

    override fun setActions(actions: BrowseContract.BrowseViewActions) {
        this.actions = actions
    }

    override fun setSeriesTitle(title: String) {
        // The lambda writes through seriesTitleView!!, and it may run later than this call, once
        // the view exists.
        viewState.addField("seriesTitle", title) { seriesTitleView!!.text = it }
    }

    override fun setSinglesTitle(title: String) {
        viewState.addField("singlesTitle", title) { singlesTitleView!!.text = it }
    }

    override fun setSeriesEmptyMessage(message: String) {
        viewState.addField("seriesEmpty", message) {
            seriesEmptyView!!.text = it
            seriesEmptyView!!.visibility = View.VISIBLE
        }
    }

    override fun setSinglesEmptyMessage(message: String) {
        viewState.addField("singlesEmpty", message) {
            singlesEmptyView!!.text = it
            singlesEmptyView!!.visibility = View.VISIBLE
        }
    }

    override fun selectSeriesElement(index: Int) {
        // Throws PresentationException for an index with no card, while the deselect calls ignore
        // such an index.
        select(seriesCards, index)
    }

    override fun deselectSeriesElement(index: Int) {
        // getOrNull turns an out-of-range or stale index into a no-op.
        seriesCards.getOrNull(index)?.state = RecordingCardContract.Focus.FocusState.NORMAL
    }

    override fun selectSinglesElement(index: Int) {
        select(singlesCards, index)
    }

    override fun deselectSinglesElement(index: Int) {
        singlesCards.getOrNull(index)?.state = RecordingCardContract.Focus.FocusState.NORMAL
    }

    private fun select(cards: List<RecordingCardView>, index: Int) {
        val card = cards.getOrNull(index) ?: throw PresentationException("No card at $index")
        card.state = RecordingCardContract.Focus.FocusState.FOCUSED
        // A card's top is relative to its grid, so the grid's own top is added to get its offset
        // in the scrolled column: a grid at 300 with a card at 120 scrolls to 420.
        val grid = card.parent as View
        scrollView?.smoothScrollTo(0, grid.top + card.top)
    }

    override fun setNavigationEnabled(enabled: Boolean) {
        navigationEnabled = enabled
    }

    /**
     * The app hosting this view handles My Content actions; it opens the details dialog.
     */
    override fun showDetails(collection: RecordingCollection) {
        (action as? MyContentActions)?.openDetails(collection)
    }

    override fun getColumnCount(): Int = COLUMNS

    override fun setState(state: RemoteKeys.BrowseView.BrowseViewState) {
        this.state = state
    }

    override fun showSeriesScrollIndicator() {
        seriesIndicator?.visibility = View.VISIBLE
    }

    override fun hideSeriesScrollIndicator() {
        // INVISIBLE keeps the indicator's space, so the views below it do not shift.
        seriesIndicator?.visibility = View.INVISIBLE
    }

    override fun showSinglesScrollIndicator() {
        singlesIndicator?.visibility = View.VISIBLE
    }

    override fun hideSinglesScrollIndicator() {
        singlesIndicator?.visibility = View.INVISIBLE
    }

    /**
     * True when either grid holds a card; it reflects the last fill and turns false after
     * onDestroyView.
     */
    override fun hasFocusableItem(): Boolean = seriesCards.isNotEmpty() || singlesCards.isNotEmpty()
}
