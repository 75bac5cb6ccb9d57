package tv.fenlebex.feature.epg.view

/**
 * Receives whether a programme is recorded or scheduled for recording.
 */
interface ProgramRecordingInfoReceiver {
    fun receiveProgramRecordingInfo(channelId: String, programId: String, programRecordedOrScheduledForRecording: Boolean)
}
