/*
 * Holds the program-guide grid as a list of channel rows, each paired with its programs, and
 * tracks the selected cell as channel and program indices into that list. The data provider must
 * be assigned before init, which clears the grid and creates the EpgLoader. Data then arrives
 * through receiveChannelsForCategory, which asks the provider for the dates around dateOfShownEpg,
 * and through receiveEPGData, which hands converted programs to the loader. The loader reports
 * back through onLoadingMoreEpgData and onEpgDataLoaded. LiveData fields carry loading, error,
 * reload and parental-lock state to observers, and date navigation is limited to a configured
 * number of days around today.
 */
package tv.fenlebex.feature.epg.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.channel.mapping.ChannelMapper
import tv.fenlebex.feature.epg.model.program.Program
import tv.fenlebex.feature.epg.model.util.ListConverters
import tv.fenlebex.feature.epg.data.IEPGDataProvider
import tv.fenlebex.feature.epg.theme.MathHelper
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel
import tv.fenlebex.library.managers.content.api.epg.json.Program as JsonProgram
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2
import tv.fenlebex.library.messages.ParentalControl

class EpgViewModel : ViewModel(), EpgLoader.IEpgLoadingListener {

    /**
     * Must be assigned before init, receiveChannelsForCategory, the fetch methods or
     * getMoreEpgData run, or Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var dataProvider: IEPGDataProvider

    /**
     * Stays null until init, so receiveEPGData and getMoreEpgData do nothing before then.
     */
    private var epgLoader: EpgLoader? = null

    /**
     * ParentalControl.isEnabled is read only once, at construction;
     * setLockedDataForSelectedProgram reads this LiveData, not ParentalControl, so it must be
     * updated to reflect later changes.
     */
    var parentalLockIsActive = MutableLiveData<Boolean>(ParentalControl.isEnabled())
    val errorState = MutableLiveData<String>()
    val dataLoadingTrigger = MutableLiveData<Boolean>()
    val dataReloaded = MutableLiveData<Boolean>()
    private val channelMapper = ChannelMapper()

    internal var initialChannelId: String = ""
    internal var initialProgramId: String = ""
    internal var channelListForCategory: List<Channel> = mutableListOf()
    /**
     * The outer index is ProgramPosition.channelIndex and the inner list index is programIndex, so
     * reordering or replacing rows moves what any stored position points at.
     */
    internal val epgData = ArrayList<Pair<Channel, List<Program>>>()
    var epgProgressBarVisible = true

    /**
     * The configured value is turned into text and parsed, so text that is not an integer makes
     * construction throw NumberFormatException.
     */
    private val maxEpgDaysFromToday: Int = ConfigurationManagerImpl.getInstance().get<Int>("epg.client.MAX_DAYS_OFFSET", Int::class.javaObjectType).toString().toInt()

    /**
     * Anchor time for the requested dates, and the reference that decides whether a jump loads
     * past or future data.
     */
    var dateOfShownEpg: Date = Date()
    /**
     * The -1 indices mark "nothing selected": getSelectedProgram returns null and selectedChannel
     * finds no row, but direct index lookups such as getProgram would throw.
     */
    var selectedProgramPosition = ProgramPosition(
        channelIndex = -1,
        programIndex = -1,
        emptyPosition = true
    )
    val channelCount: Int
        get() = epgData.size

    val selectedChannel: Channel?
        get() = epgData.getOrNull(selectedProgramPosition.channelIndex)?.first

    /**
     * Both ends are inclusive: getChannels(2, 4) yields indices 2, 3 and 4, from greater than to
     * yields an empty list, and an index outside epgData throws.
     */
    fun getChannels(from: Int, to: Int): List<Pair<Int, Channel>> {
        val channelList = mutableListOf<Pair<Int, Channel>>()
        if (from <= to) {
            for (i in from..to) {
                channelList.add(i to epgData[i].first)
            }
        }
        return channelList
    }

    fun getChannel(position: Int) = epgData[position].first

    fun getPrograms(channelPosition: Int) = epgData[channelPosition].second

    /**
     * Needs a valid channelIndex. The shown date moves to the next program's midpoint, so a
     * program from 1000 to 3000 ms gives 2000. At the row's last program it returns false and
     * nothing changes.
     */
    fun selectNextProgramPosition(): Boolean {
        if (selectedProgramPosition.programIndex + 1 < epgData[selectedProgramPosition.channelIndex].second.size) {
            val nextProgram = getProgram(selectedProgramPosition.nextProgramPosition)
            dateOfShownEpg = Date((nextProgram.endTime + nextProgram.startTime) / 2)
            selectedProgramPosition = selectedProgramPosition.nextProgramPosition
            return true
        } else {
            return false
        }
    }

    /**
     * Mirror of selectNextProgramPosition: at program index 0 it returns false without changing
     * the date or the selection.
     */
    fun selectPreviousProgramPosition(): Boolean {
        if (selectedProgramPosition.programIndex > 0) {
            val previousProgram = getProgram(selectedProgramPosition.previousProgramPosition)
            dateOfShownEpg = Date((previousProgram.endTime + previousProgram.startTime) / 2)
            selectedProgramPosition = selectedProgramPosition.previousProgramPosition
            return true
        } else {
            return false
        }
    }

    /**
     * Checks a row distance rows below: with channelIndex 3, distance 2 and 5 rows, 5 < 5 is
     * false.
     */
    fun hasNextChannel(currentProgramPosition: ProgramPosition, distance: Int = 1) = currentProgramPosition.channelIndex + distance  < epgData.size

    fun hasPreviousChannel(currentProgramPosition: ProgramPosition, distance: Int = 1) = currentProgramPosition.channelIndex - distance >= 0

    fun getPreviousChannelPosition(selectedProgramPosition: ProgramPosition): Int {
        return selectedProgramPosition.channelIndex - 1
    }

    fun getNextChannelPosition(selectedProgramPosition: ProgramPosition): Int {
        return selectedProgramPosition.channelIndex + 1
    }

    fun getProgram(programPosition: ProgramPosition) =
        epgData[programPosition.channelIndex].second[programPosition.programIndex]

    fun setSelectedProgram(selectedProgramPosition: ProgramPosition) {
        this.selectedProgramPosition = selectedProgramPosition
    }

    /**
     * Scans the row's programs in order and returns the first match, or a default ProgramPosition
     * when no program covers the time.
     */
    fun getProgramPositionAtTime(channelPosition: Int, time: Long) : ProgramPosition {
        val channelPrograms = getPrograms(channelPosition)
        for (i in channelPrograms.indices) {
            // The end is exclusive, so at a shared boundary the program starting then wins.
            if (channelPrograms[i].startTime <= time && channelPrograms[i].endTime > time) {
                return ProgramPosition(
                    channelIndex = channelPosition,
                    programIndex = i
                )
            }
        }
        return ProgramPosition()
    }

    /**
     * Throws ChannelNotFoundException, via getChannelIndex, when no row has this channel id.
     */
    fun getProgramPositionAt(channelId: String, date: Date) =
        getProgramPositionAtTime(getChannelIndex(channelId), date.time)

    /**
     * Matches on id and throws when nothing matches; the public overload taking an Int matches on
     * channel number and returns -1 instead.
     */
    private fun getChannelIndex(channelId: String): Int {
        epgData.forEachIndexed { index, (channel, _) ->
            if (channel.id == channelId) {
                return index
            }
        }
        throw ChannelNotFoundException("Channel with id $channelId not found!")
    }

    /**
     * Compares only start times, keeps the earliest program on a tie because the test is strict,
     * and returns -1 for a row with no programs.
     */
    fun getProgramPositionClosestToTime(channelPosition: Int, time: Long): Int {
        val channelPrograms = getPrograms(channelPosition)
        var programPosition = -1
        var delta = Long.MAX_VALUE
        for (i in channelPrograms.indices) {
            val candidate = MathHelper.difference(time, channelPrograms[i].startTime)
            if (candidate < delta) {
                programPosition = i
                delta = candidate
            }
        }
        return programPosition
    }

    fun hasData() = epgData.size > 0

    /**
     * Drops any previous loader and binds a new one to the current dataProvider, so the provider
     * must be set first; the selection goes back to empty.
     */
    fun init(date: Date) {
        Timber.d("getChannelsAndFullEpg $date")
        dateOfShownEpg = date
        epgData.clear()
        epgLoader = EpgLoader(this, dataProvider)
        selectedProgramPosition = ProgramPosition(
            channelIndex = -1,
            programIndex = -1,
            emptyPosition = true
        )
    }

    /**
     * lowerBound is midnight, maxOffsetFromToday days back, and upperBound is midnight starting
     * the day after maxOffsetFromToday days ahead. Both comparisons are strict. With offset 7 and today as day D, a date passes only if
     * it falls after D-7 00:00 and before D+8 00:00.
     */
    private fun dateWithinAllowedTimeBounds(date: Date, maxOffsetFromToday: Int): Boolean {
        val lowerBound = midnightInDays(-maxOffsetFromToday)
        val upperBound = midnightInDays(maxOffsetFromToday + 1)
        return date.after(lowerBound) && date.before(upperBound)
    }

    /**
     * Takes the current time in the default time zone, shifts it by whole days and cuts it to
     * 00:00:00.000; Calendar carries month and year changes.
     */
    private fun midnightInDays(dayOffset: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, dayOffset)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return Date(calendar.time.time)
    }

    /**
     * The offset goes through toInt, so it must stay within Int range, about 24.8 days; the
     * one-day-plus-1 ms steps used here, 86,400,001 ms, fit.
     */
    private fun getDateForMillisFromDate(date: Date, millisFromDate: Long): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MILLISECOND, millisFromDate.toInt())
        return cal.time
    }

    /**
     * Passes this as the loader's listener, so results come back through onEpgDataLoaded and
     * onLoadingMoreEpgData.
     */
    fun receiveEPGData(epg: Map<String, List<JsonProgram>>) {
        val programs = ListConverters.convertEPG(epg)
        epgLoader?.processEPGData(programs, this)
    }

    fun getNumberOfChannels(): Int = epgData.size

    /**
     * Audio channels are dropped from channelListForCategory, while the id list sent to the
     * provider is built from the channels argument as given.
     */
    fun receiveChannelsForCategory(channels: List<UserChannel>) {
        channelListForCategory = channelMapper.removeAudioChannels(channels.map {
            channelMapper.fromLibraryObject(it)
        })
        if (channelListForCategory.isNotEmpty()) {
            val visibleDates = getCurrentlyVisibleDates(dateOfShownEpg)
            dataProvider.onEpgDataRequested(visibleDates, getChannelIds(channels), true)
        } else {
            // On an empty category, dataReloaded reports true only when no grid data is left from
            // earlier loads.
            dataReloaded.value = epgData.isEmpty()
            errorState.value = "Could not fetch channels for category!"
        }
    }

    /**
     * Adds a neighbouring date when the shown time is within four hours of a day change. At 22:00
     * the date four hours later falls on the next day, giving [22:00, 02:00 next day]; at 12:00
     * only the current date is returned. Date.day is the weekday in the default time zone.
     */
    private fun getCurrentlyVisibleDates(currentDate: Date): Array<Date> {
        val dates: MutableList<Date> = ArrayList()
        dates.add(currentDate)
        // four hours in milliseconds
        val offsetMillis = 14400000L
        val datePrev = Date(currentDate.time - offsetMillis)
        val dateNext = Date(currentDate.time + offsetMillis)
        if (currentDate.day != datePrev.day) {
            dates.add(0, datePrev)
        }
        if (currentDate.day != dateNext.day) {
            dates.add(dateNext)
        }
        return dates.toTypedArray()
    }

    private fun getChannelIds(channels: List<UserChannel>): List<String> {
        val channelIds: MutableList<String> = ArrayList()
        for (channel in channels) {
            channelIds.add(channel.channelId)
        }
        return channelIds
    }

    /**
     * Uses an inclusive end, unlike getProgramPositionAtTime, and returns the current selection
     * unchanged when the channel or a live program is not found.
     */
    private fun findLiveProgramPosition(channelId: String): ProgramPosition {
        val now = Date().time
        for (channelEntry in epgData) {
            val (channel, programs) = channelEntry
            if (channel.id == channelId) {
                for (program in programs) {
                    if (program.startTime <= now && program.endTime >= now) {
                        return ProgramPosition(epgData.indexOf(channelEntry), programs.indexOf(program))
                    }
                }
            }
        }
        return selectedProgramPosition
    }

    private fun findFirstAvailableLiveProgramPosition(): ProgramPosition {
        val now = Date().time
        // Uses the second row when there is more than one, otherwise the first; an empty epgData
        // makes epgData[0] throw.
        val channelEntry = if (epgData.size > 1) epgData[1] else epgData[0]
        val programs = channelEntry.second
        for (program in programs) {
            if (program.startTime <= now && program.endTime >= now) {
                return ProgramPosition(epgData.indexOf(channelEntry), programs.indexOf(program))
            }
        }
        return selectedProgramPosition
    }

    /**
     * Falls back to the current selection when the channel or program id is not found.
     */
    private fun findProgramPositionById(channelId: String, programId: String): ProgramPosition {
        for (channelEntry in epgData) {
            val (channel, programs) = channelEntry
            if (channel.id == channelId) {
                for (program in programs) {
                    if (program.id == programId) {
                        return ProgramPosition(epgData.indexOf(channelEntry), programs.indexOf(program))
                    }
                }
            }
        }
        return selectedProgramPosition
    }

    /**
     * Checks run in order: an empty program id selects the live program on the initial channel;
     * the literal text "null" in both ids selects a live program without a channel; anything else,
     * including "null" in only one id, looks the program up by id.
     */
    fun findInitialProgramPosition() {
        selectedProgramPosition = if (initialProgramId.isEmpty()) {
            findLiveProgramPosition(initialChannelId)
        } else if (initialChannelId == "null" && initialProgramId == "null") {
            findFirstAvailableLiveProgramPosition()
        } else {
            findProgramPositionById(initialChannelId, initialProgramId)
        }
    }

    /**
     * Only negative indices are checked; a non-negative index past the end of the data still
     * throws.
     */
    fun getSelectedProgram(): Program? =
        if (selectedProgramPosition.channelIndex >= 0 && selectedProgramPosition.programIndex >= 0) {
            getProgram(selectedProgramPosition)
        } else {
            null
        }

    fun getLockedDataForSelectedProgram(): Boolean? {
        return getSelectedProgram()?.isLocked
    }

    /**
     * Sets the lock flag of the selected programme from the current parental state and its age
     * rating. Does nothing while no programme is selected.
     */
    fun setLockedDataForSelectedProgram() {
        getSelectedProgram()?.let {
            // A missing age rating counts as 0; the program is locked only while the parental
            // LiveData holds true.
            it.isLocked = parentalLockIsActive.value == true && ParentalControl.isRestrictedForAge(it.ageRating ?: 0)
        }
    }

    /**
     * Clears the lock flag on every program in every row, whatever the parental state.
     */
    fun resetProgramLockedData() {
        for ((_, programs) in epgData) {
            for (program in programs) {
                program.isLocked = false
            }
        }
    }

    /**
     * Stops at the first matching program; false tells the caller that no loaded program matched,
     * so nothing changed.
     */
    fun updateProgramRecordingInfo(
        channelId: String,
        programId: String,
        programRecordedOrScheduledForRecording: Boolean
    ): Boolean {
        for ((channel, programs) in epgData) {
            if (channel.id == channelId) {
                for (program in programs) {
                    if (program.id == programId) {
                        program.isRecordedOrScheduled = programRecordedOrScheduledForRecording
                        return true
                    }
                }
            }
        }
        return false
    }

    fun updateChannelTimeshiftInfo(
        channelId: String,
        channelTimeshiftInfo: RecordingInfo2?
    ): Boolean {
        // Updates only the first row with this id and returns false when none matches.
        for ((channel, _) in epgData) {
            if (channel.id == channelId) {
                channel.timeshiftInfo = channelTimeshiftInfo
                return true
            }
        }
        return false
    }

    fun fetchRecordingData(channelId: String, programId: String) {
        dataProvider.updateRecordingStatus(channelId, programId)
    }

    fun fetchChannelTimeshiftInfo(channelId: String) {
        dataProvider.loadRecording(channelId)
    }

    /**
     * Matches on id, then finds the index again with indexOf, which uses the pair's equality;
     * returns -1 when absent.
     */
    fun getChannelPosition(channel: Channel): Int {
        for (channelEntry in epgData) {
            if (channelEntry.first.id == channel.id) {
                return epgData.indexOf(channelEntry)
            }
        }
        return -1
    }

    /**
     * Returns the first row with this channel number, or -1.
     */
    fun getChannelIndex(channelNumber: Int): Int {
        for ((index, channel) in epgData.withIndex()) {
            if (channel.first.number == channelNumber) return index
        }
        return -1
    }

    /**
     * Returns -1 for every row other than the selected one, so callers can tell which row holds
     * the selection.
     */
    fun getSelectedProgramIndexForChannel(channelPos: Int): Int {
        return if (selectedProgramPosition.channelIndex == channelPos) {
            selectedProgramPosition.programIndex
        } else {
            -1
        }
    }

    /**
     * Same search as findProgramPositionById, but a miss returns a default ProgramPosition instead
     * of the current selection.
     */
    fun getProgramPositionAt(channelId: String, programId: String): ProgramPosition {
        for ((i, channel) in epgData.withIndex()) {
            if (channel.first.id == channelId) {
                for ((j, program) in channel.second.withIndex()) {
                    if (program.id == programId) return ProgramPosition(i, j)
                }
            }
        }
        return ProgramPosition()
    }

    override fun onLoadingMoreEpgData() {
        // postValue lets the loader signal from any thread; the value reaches observers on the
        // main thread.
        dataLoadingTrigger.postValue(true)
    }

    /**
     * Keeps the selected row and picks the program covering the time. If none covers it, nothing
     * changes and the loading trigger is left as it was. dataReloaded is set directly, so this
     * must run on the main thread.
     */
    override fun onEpgDataLoaded(programToBeSelectedTime: Long) {
        val programPosition = getProgramPositionAtTime(selectedProgramPosition.channelIndex, programToBeSelectedTime)
        if (programPosition.programIndex != -1) {
            dateOfShownEpg = Date(programToBeSelectedTime)
            selectedProgramPosition = ProgramPosition(
                channelIndex = selectedProgramPosition.channelIndex,
                programIndex = programPosition.programIndex
            )
            dataLoadingTrigger.postValue(false)
            dataReloaded.value = epgData.isEmpty()
        }
    }

    fun setCurrentDateNext() {
        // Target is the selected program's end plus one day and 1 ms: a program ending Tuesday
        // 20:00 gives Wednesday 20:00:00.001.
        jumpToDateIfAllowed(getDateForMillisFromDate(getProgram(selectedProgramPosition).endDate, TimeUnit.DAYS.toMillis(1) + 1))
    }

    fun setCurrentDatePrevious() {
        // Target is the selected program's start minus one day and 1 ms.
        jumpToDateIfAllowed(getDateForMillisFromDate(getProgram(selectedProgramPosition).startDate, -(TimeUnit.DAYS.toMillis(1) + 1)))
    }

    private fun jumpToDateIfAllowed(date: Date) {
        if (dateWithinAllowedTimeBounds(date, maxEpgDaysFromToday)) {
            // Direction is decided before dateOfShownEpg changes, by comparing against the date
            // currently shown.
            val loadPastData = date.before(dateOfShownEpg)

            // Jumps straight to the date when every row already has a program there; otherwise
            // more data is requested.
            if (isTimeCoveredByAllChannels(date.time)) {
                dateOfShownEpg = date
                onEpgDataLoaded(date.time)
            } else {
                getMoreEpgData(forPast = loadPastData, jumped = true)
            }
        }
    }

    /**
     * Treats the end as inclusive and returns true for an empty grid, since no row can fail.
     */
    private fun isTimeCoveredByAllChannels(time: Long): Boolean {
        val allChannelsCoveredAtTime = mutableListOf<Boolean>()
        epgData.forEach { (_, channelPrograms) ->
            var programExistsAtTime = false
            channelPrograms.forEach { program ->
                if (program.startTime <= time && program.endTime >= time) {
                    programExistsAtTime = true
                }
            }
            allChannelsCoveredAtTime.add(programExistsAtTime)
        }
        allChannelsCoveredAtTime.forEach { if (!it) return false }
        return true
    }

    /**
     * Needs a valid selection. dateOfShownEpg moves to the selected program's start or end even
     * when the target date then fails the bounds check and nothing is requested.
     */
    fun getMoreEpgData(forPast: Boolean, jumped: Boolean = false) {
        val date: Date
        if (forPast) {
            dateOfShownEpg = getProgram(selectedProgramPosition).startDate
            date = getDateForMillisFromDate(dateOfShownEpg, -(TimeUnit.DAYS.toMillis(1) + 1))
        } else {
            dateOfShownEpg = getProgram(selectedProgramPosition).endDate
            date = getDateForMillisFromDate(dateOfShownEpg, TimeUnit.DAYS.toMillis(1) + 1)
        }

        if (dateWithinAllowedTimeBounds(date, maxEpgDaysFromToday)) {
            epgLoader?.getMoreEpgData(date, epgData, jumped)
        }
    }
}
