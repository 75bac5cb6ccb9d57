/*
 * Holds one EPG channel; only the two timeshift fields can change after construction, while the
 * rest, including icon and parental flag, stay fixed.
 */
package tv.fenlebex.feature.epg.model.channel

import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2

class Channel(
        val id: String,
        val name: String,
        val number: Int,
        val type: ChannelType,
        var fetchedTimeshiftinfo: Boolean = false,
        var timeshiftInfo: RecordingInfo2?,
        val timeShiftable: Boolean,
        val icon: String?,
        val parentalHidden: Boolean
)
