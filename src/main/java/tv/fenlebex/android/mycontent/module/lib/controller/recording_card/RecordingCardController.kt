package tv.fenlebex.android.mycontent.module.lib.controller.recording_card

import java.text.SimpleDateFormat
import java.util.Locale
import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contracts.RecordingCardContract
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.presentation.BrowseFragment

/**
 * Fills one card view from a RecordingCollection. The view is kept only once a bind has run.
 */
internal class RecordingCardController(
    override val localizationProvider: LocalizationProvider,
    override val themeProvider: ThemeProvider,
    override val recordingsType: BrowseFragment.RecordingsType
)
    : RecordingCardContract.RecordingCardController {

    override var view: RecordingCardContract.RecordingCardView? = null
    private val noEpisodesText = localizationProvider.getString("recording_card.no_episodes")
    private val episodeCountFormat =
        localizationProvider.getString("recording_card.episode_count_format")
    /**
     * The pattern and the default locale are read once at construction, so later locale changes do
     * not reach this card.
     */
    private val episodeDetailsFormat =
        SimpleDateFormat(localizationProvider.getString("recording_card.episode_details_format"), Locale.getDefault())

    /**
     * Binds a [RecordingCollection] model to the given [RecordingCardContract.RecordingCardView].
     *
     */
    override fun bind(collection: RecordingCollection, view: RecordingCardContract.RecordingCardView){
        view.setLocked(collection.isLocked())
        view.setState(RecordingCardContract.RecordingCardView.State.NORMAL)
        view.setTheme(themeProvider.theme)
        view.setTitle(collection.title)
        view.setPosterUrl(collection.posterUrl)
        view.setDetails(extractDetails(collection))
        view.setActions(RecordingCardViewActions(view, this))

        // A null and an empty recordings list both mark the card as empty.
        view.setEmpty(collection.recordings?.isNullOrEmpty() ?: true)

        this.view = view
    }

    /**
     * Extracts some brief description details from the given [RecordingCollection].
     */
    private fun extractDetails(collection: RecordingCollection): String {
        return when {
            collection.recordings.isNullOrEmpty() -> noEpisodesText
            // Only a lone recording in SINGLE mode shows its date. Otherwise the count is
            // formatted, e.g. three recordings pass 3 into episodeCountFormat.
            collection.recordings!!.size == 1 && this.recordingsType == BrowseFragment.RecordingsType.SINGLE ->
                episodeDetailsFormat.format(collection.recordings!![0].date).toString()
            else -> String.format(episodeCountFormat, collection.recordings!!.size)
        }
    }
}
