/*
 * Pairs a themed header view with a controller that fills it. bind takes a RecordingCollection and
 * writes its poster, title, description and metadata lines into the view's nullable properties.
 */
package tv.fenlebex.android.mycontent.module.lib.contract

import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection

/**
 * Header of the details dialog: poster, title, description and metadata lines.
 */
interface RecordingHeaderContract {
    interface Themes {
        interface RecordingHeaderTheme {
            val backgroundColor: Int
            val titleColor: Int
            val subtitleColor: Int
            val detailColor: Int
            val separatorColor: Int
            val selectedBackgroundColor: Int
            val focusedBackgroundColor: Int
            val highlightColor: Int
            val imageType: Int
        }
    }

    interface RecordingHeaderView {
        var theme: Themes.RecordingHeaderTheme?
        var poster: String?
        var title: String?
        var description: String?
        var meta: List<String>?
    }

    /**
     * The details view holds one such controller, and the view it fills is passed in as a
     * parameter of each call.
     */
    interface RecordingHeaderController {
        fun bind(recordingCollection: RecordingCollection, view: RecordingHeaderView)
    }
}
