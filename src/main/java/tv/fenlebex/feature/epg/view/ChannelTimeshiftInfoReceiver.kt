/*
 * One callback keyed by channel id, with nullable info; EPGViewGroup's method of the same
 * signature redraws only when its view model reports a change.
 */
package tv.fenlebex.feature.epg.view

import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2

/**
 * Receives a channel's timeshift window.
 */
interface ChannelTimeshiftInfoReceiver {
    fun receiveChannelTimeshiftInfo(channelId: String, channelTimeshiftInfo: RecordingInfo2?)
}
