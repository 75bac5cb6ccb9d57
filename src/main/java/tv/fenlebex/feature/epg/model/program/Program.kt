package tv.fenlebex.feature.epg.model.program

import java.util.Date
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2
import tv.fenlebex.library.messages.ParentalControl

/**
 * A programme as the EPG grid draws it. Times are epoch milliseconds. The recording flags are
 * filled in later, when the grid asks the host for them.
 */
class Program(
    val description: String?,
    val duration: Int,
    val endTime: Long,
    val startTime: Long,
    val title: String,
    val imageUrl: String?,
    val genres: List<String>?,
    val id: String,
    val channelId: String,
    val ageRating: Int?,
    val isRecordable: Boolean,
    var isRecordedOrScheduled: Boolean,
    var isRecordingInfoFetched: Boolean,
    val isBarred: Boolean,
    val catchupAvailable: Boolean?,
    val catchupDays: Int?
) {
    /**
     * Parental lock state of the programme, from its age rating while parental control is on.
     */
    var isLocked: Boolean = ParentalControl.isRestrictedForAge(ageRating ?: 0)

    val isParentalLocked: Boolean
        get() = isLocked

    val isCatchupAvailable: Boolean
        get() = catchupAvailable == true

    val startDate: Date
        get() = Date(startTime)

    val endDate: Date
        get() = Date(endTime)

    val isPast: Boolean
        get() = endTime <= System.currentTimeMillis()

    val isFuture: Boolean
        get() = startTime > System.currentTimeMillis()

    val isCurrent: Boolean
        get() = !isPast && !isFuture

    /**
     * Recording marks are drawn for programmes that can be recorded or have started (timeshift).
     */
    fun hasIcons(): Boolean = isRecordable || !isFuture

    /**
     * True when the programme has started and its start lies within the channel's timeshift
     * window (the same rule as ContentManager.canRecordProgram).
     */
    fun isRecordedBy(timeshiftInfo: RecordingInfo2): Boolean {
        val now = System.currentTimeMillis()
        val timeshiftStart = now - timeshiftInfo.timeshiftMinutes * 60000L
        return startTime <= now && startTime > timeshiftStart
    }
}
