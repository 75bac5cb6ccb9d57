/*
 * Loads more EPG data for a requested date and merges it into the per-channel program lists.
 * getMoreEpgData records the request state, tells the listener that loading has started, and asks
 * the data provider for that date and for every channel id currently shown. The provider's
 * response must then be passed to processEPGData. Before any request it fills the view model for
 * the first viewing. After a request it merges the programs into the list given to the last
 * getMoreEpgData and updates the list in place. Only one request can run at a time. Further calls
 * are ignored until the merge finishes.
 */
package tv.fenlebex.feature.epg.viewModel

import tv.fenlebex.library.messages.Logger
import java.util.Calendar
import java.util.Date
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.model.program.Program
import tv.fenlebex.feature.epg.data.IEPGDataProvider

class EpgLoader(private val listener: IEpgLoadingListener, private val dataProvider: IEPGDataProvider) {

    private var lastRequestedDateIsInPast = false
    /**
     * This stays true until the first getMoreEpgData call, so processEPGData takes the
     * first-viewing path only before any date change.
     */
    private var firstLoad = true
    private lateinit var lastRequestedDate: Date
    private var noMorePastPrograms: Boolean = false
    private var noMoreFuturePrograms: Boolean = false
    /**
     * Set when a request is sent and cleared only at the end of processEPGDataForDateChange. The
     * first-viewing path never clears it.
     */
    private var loadingEpgData = false
    private val calendar = Calendar.getInstance()
    private var intervalStartDate = Date()
    private var intervalEndDate = Date()
    /**
     * This is the caller's own list object, so setting an index here also changes the caller's
     * data.
     */
    private lateinit var epg: ArrayList<Pair<Channel, List<Program>>>
    private var lastDateChangeWasAJump: Boolean = false

    fun getMoreEpgData(date: Date, currentEpg: ArrayList<Pair<Channel, List<Program>>>, jumped: Boolean) {
        epg = currentEpg
        // Compared with the current time, this picks the merge direction later used in
        // processEPGDataForDateChange.
        val inPast = date < Date()
        Logger.debug("getMoreEpgData $loadingEpgData, $inPast, date $date")
        if (!loadingEpgData) {
            loadingEpgData = true
            firstLoad = false
            lastRequestedDateIsInPast = inPast
            lastRequestedDate = date
            lastDateChangeWasAJump = jumped
            listener.onLoadingMoreEpgData()
            val dates = arrayOf(date)
            val channelIds = extractChannelIds(currentEpg)
            dataProvider.onEpgDataRequested(dates, channelIds, false)
        } else {
            Logger.warn("getMorePrograms ignored because previous call is not finished!")
        }
    }

    private fun extractChannelIds(currentEpg: ArrayList<Pair<Channel, List<Program>>>): List<String> {
        val channelIds = ArrayList<String>()
        for (pair in currentEpg) {
            channelIds.add(pair.first.id)
        }
        return channelIds
    }

    /**
     * Used when the requested date is in the past: the fetched programs are placed before the
     * channel's existing ones. Both lists must be non-empty. For example, fetched starts [08:00,
     * 09:00] and existing [09:00, 10:00] give [08:00, 09:00, 10:00]. The duplicate is removed from
     * the fetched list itself, so the caller sees the shorter list.
     */
    private fun addProgramsFromFuture(programList: List<Program>, pair: Pair<Channel, List<Program>>, i: Int) {
        // The boundary program may be present in both lists; keep only one copy
        if (programList[programList.size - 1].startTime == pair.second[0].startTime) {
            (programList as ArrayList<Program>).removeAt(programList.size - 1)
        }
        epg[i] = Pair(pair.first, (programList + pair.second))
    }

    /**
     * Used for a future date: the fetched programs are added after the existing ones. For example,
     * existing [20:00, 21:00] and fetched [21:00, 22:00] drop the fetched 21:00, giving [20:00,
     * 21:00, 22:00].
     */
    private fun addProgramsFromPast(programList: List<Program>, pair: Pair<Channel, List<Program>>, i: Int) {
        // The boundary program may be present in both lists; keep only one copy
        if (programList[0].startTime == pair.second[pair.second.size - 1].startTime) {
            (programList as ArrayList<Program>).removeAt(0)
        }
        val list: List<Program> = pair.second + programList
        epg[i] = Pair(pair.first, list)
    }

    /**
     * An empty response marks that direction as having no more programs. Otherwise the requested
     * date widens the loaded interval at its start (past) or at its end (future).
     */
    private fun updateDates(inPast: Boolean, responseEmpty: Boolean, date: Date) {
        if (responseEmpty) {
            if (inPast) {
                noMorePastPrograms = true
            } else {
                noMoreFuturePrograms = true
            }
        } else {
            if (inPast) {
                intervalStartDate = date
            } else {
                intervalEndDate = date
            }
        }
    }

    fun processEPGData(mappedEPGData: Map<String, List<Program>>, epgViewModel: EpgViewModel) {
        when {
            firstLoad -> {
                processEPGDataForFirstViewing(mappedEPGData, epgViewModel)
            }
            else -> {
                processEPGDataForDateChange(mappedEPGData)
            }
        }
    }

    /**
     * Channels keep the order of channelListForCategory. Channels missing from the response, or
     * with no programs, are left out.
     */
    private fun processEPGDataForFirstViewing(mappedEPGData: Map<String, List<Program>>, epgViewModel: EpgViewModel) {
        if (!mappedEPGData.isEmpty()) {
            val channelList = LinkedHashMap<Channel, List<Program>>()
            for (channelForCategory in epgViewModel.channelListForCategory) {
                val programmeList = mappedEPGData[channelForCategory.id]
                if (!(programmeList == null || programmeList.isEmpty())) {
                    channelList[channelForCategory] = programmeList
                }
            }
            for (channel in channelList.keys) {
                val programmeList = channelList[channel]
                if (programmeList != null) {
                    epgViewModel.epgData.add(Pair(channel, programmeList))
                }
            }

            epgViewModel.findInitialProgramPosition()
            // dataReloaded is true when no channel got any programs.
            epgViewModel.dataReloaded.setValue(epgViewModel.epgData.isEmpty())
        } else {
            // An entirely empty response also posts an error message.
            epgViewModel.dataReloaded.setValue(epgViewModel.epgData.isEmpty())
            epgViewModel.errorState.setValue("Could not fetch EPG data!")
        }
    }

    private fun processEPGDataForDateChange(mappedEPGData: Map<String, List<Program>>) {
        Logger.debug("processEPGDataForDateChange ${mappedEPGData.size}")
        var programToBeSelectedTime: Long = 0
        if (!mappedEPGData.isEmpty()) {
            // A mutable copy, so that channels missing from the response can get a placeholder
            // entry.
            var _mappedEPGData = mappedEPGData.toMutableMap()
            for (i in 0 until epg.size) {
                val pair = epg[i]
                if (!_mappedEPGData.containsKey(pair.first.id)) {
                    // The empty placeholder fails the isNotEmpty check below, so that channel
                    // keeps its current list unchanged.
                    _mappedEPGData[pair.first.id] = java.util.ArrayList()
                }
                val programList = _mappedEPGData[pair.first.id]
                if (programList != null && programList.isNotEmpty()) {
                    if (lastRequestedDateIsInPast) {
                        addProgramsFromFuture(programList, pair, i)
                        // This uses the last remaining fetched start time, after any duplicate was
                        // removed. Later channels overwrite earlier ones, so the last channel with
                        // data decides the value.
                        programToBeSelectedTime = programList.lastOrNull()?.startTime ?: programToBeSelectedTime
                    } else {
                        addProgramsFromPast(programList, pair, i)
                        programToBeSelectedTime = programList.firstOrNull()?.startTime ?: programToBeSelectedTime
                    }
                }
            }

            if (lastDateChangeWasAJump) {
                // After a jump, the selection goes to the requested date itself rather than to the
                // edge of the merged data.
                programToBeSelectedTime = lastRequestedDate.time
            }

            // The listener is told only when the response had data. The value stays 0 if no
            // channel got programs.
            listener.onEpgDataLoaded(programToBeSelectedTime)
        }

        // This runs even for an empty response, so the exhausted direction gets recorded and the
        // next request is no longer blocked.
        updateDates(lastRequestedDateIsInPast, mappedEPGData.isEmpty(), lastRequestedDate)
        loadingEpgData = false
    }

    interface IEpgLoadingListener {
        fun onLoadingMoreEpgData()
        fun onEpgDataLoaded(programToBeSelectedTime: Long)
    }
}
