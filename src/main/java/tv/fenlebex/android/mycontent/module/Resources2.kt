/*
 * Groups the ids a recording row needs into two nested objects, one for the row's layout and one
 * for its child views, from the date and time labels to the delete container and bin icon, so row
 * code takes every id from here.
 */
package tv.fenlebex.android.mycontent.module

/**
 * The module's resource ids under the names the row view looks them up by.
 */
object Resources2 {
    object LayoutIds {
        val view_recording_row = R.layout.view_recording_row
    }

    object ResourceIds {
        val recordingRowDate = R.id.recordingRowDate
        val recordingRowTime = R.id.recordingRowTime
        val recordingRowChannelName = R.id.recordingRowChannelName
        val recordingRowTitle = R.id.recordingRowTitle
        val recordingRowDuration = R.id.recordingRowDuration
        val recordingRowPlayIndicator = R.id.recordingRowPlayIndicator
        val recordingRowSeparator = R.id.recordingRowSeparator
        val recordingRowDeleteContainer = R.id.recordingRowDeleteContainer
        val recordingRowContainer = R.id.recordingRowContainer
        val recordingRowBinIcon = R.id.recordingRowBinIcon
    }
}
