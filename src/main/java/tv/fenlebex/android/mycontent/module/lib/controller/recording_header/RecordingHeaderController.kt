/*
 * Fills a recording header view from a RecordingCollection. It applies the dialog style from the
 * theme provider and copies the poster, title and description. Each metadata entry becomes one
 * localized line in view.meta, in the order the metadata iterates.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_header

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection

class RecordingHeaderController(
        var themeProvider: ThemeProvider,
        var localizationProvider: LocalizationProvider): RecordingHeaderContract.RecordingHeaderController {


    override fun bind(recordingCollection: RecordingCollection, view: RecordingHeaderContract.RecordingHeaderView) {
        view.theme = themeProvider.createDialogStyle()
        view.poster = recordingCollection.posterUrl
        view.title = recordingCollection.title
        view.description = recordingCollection.description

        val meta = ArrayList<String>()
        for(metaDatum in recordingCollection.metadata) {
            // The format string is looked up again for every entry and gets the key first, then
            // the value. Empty metadata leaves view.meta as an empty list.
            val format = localizationProvider.string("recording_header.metadata_format")
            val metaVal = String.format(format, metaDatum.key, metaDatum.value )
            meta.add(metaVal)
        }

        view.meta = meta
    }
}
