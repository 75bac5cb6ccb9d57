/*
 * Fills a recording card view from a RecordingCollection: bind pushes lock state, theme, title,
 * poster, a details line and an actions object onto the view, then keeps that view as the current
 * one. The details text is built from localized strings read once at construction, picking a
 * no-episodes text, the date of a single recording, or an episode count.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_card

import java.text.SimpleDateFormat
import java.util.Locale
import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.presentation.BrowseFragment

internal class RecordingCardController(
    override val localizationProvider: LocalizationProvider,
    override val themeProvider: ThemeProvider,
    override val recordingsType: BrowseFragment.RecordingsType
)
    : RecordingCardContract.RecordingCardController {

    /**
     * Null until the first bind; each bind replaces it with the view just bound.
     */
    override var view: RecordingCardContract.Focus? = null
    private val noEpisodesText = localizationProvider.string("recording_card.no_episodes")
    private val episodeCountFormat =
        localizationProvider.string("recording_card.episode_count_format")
    /**
     * The pattern comes from localization and the default locale is fixed when the controller is
     * built, so later locale changes do not reach this formatter.
     */
    private val episodeDetailsFormat =
        SimpleDateFormat(localizationProvider.string("recording_card.episode_details_format"), Locale.getDefault())

    /**
     * Binds a [RecordingCollection] model to the given [RecordingCardContract.Focus] card view.
     *
     */
    override fun bind(collection: RecordingCollection, view: RecordingCardContract.Focus){
        view.locked = collection.isLocked()
        view.state = RecordingCardContract.Focus.FocusState.NORMAL
        view.theme = themeProvider.createChannelStyle()
        view.title = collection.title
        view.posterUrl = collection.posterUrl
        view.details = extractDetails(collection)
        // The actions object also assigns itself to view.actions in its constructor, so this line
        // sets the same instance again.
        view.actions = RecordingCardViewActions(view, this)

        // Null and empty recordings both give true; a list of two recordings gives false.
        view.empty = collection.recordings?.isNullOrEmpty() ?: true

        this.view = view
    }

    /**
     * Extracts some brief description details from the given [RecordingCollection].
     */
    private fun extractDetails(collection: RecordingCollection): String {
        return when {
            // Checked first, so the branches below only see a non-empty list, which the !! calls
            // depend on.
            collection.recordings.isNullOrEmpty() -> noEpisodesText
            // One recording shows its date only for the SINGLE type; one recording under any other
            // type falls to the count branch with 1, as does a list of three with 3.
            collection.recordings!!.size == 1 && this.recordingsType == BrowseFragment.RecordingsType.SINGLE ->
                episodeDetailsFormat.format(collection.recordings!![0].date).toString()
            else -> String.format(episodeCountFormat, collection.recordings!!.size)
        }
    }
}
