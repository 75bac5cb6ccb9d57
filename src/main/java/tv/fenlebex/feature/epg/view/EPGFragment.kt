/*
 * Hosts the EPG grid inside a parent fragment and passes data and events between that parent, the
 * injected EpgViewModel and the EPGViewGroup. The sequence is set by the lifecycle: onAttach
 * injects the view model and hands it the parent as data provider, then onActivityCreated gives
 * the view the same view model, registers the LiveData observers and calls init. EPGViewGroup
 * reports selections and clicks through the listener methods, which map Channel and Program to
 * library objects and pass them up to the parent. The parent in turn pushes EPG data, channels,
 * recording and timeshift info, key events, parental events and reshow bundles down through the
 * public methods. The progress bar's visibility is kept in step with the view model's
 * epgProgressBarVisible flag.
 */
package tv.fenlebex.feature.epg.view

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import tv.fenlebex.feature.epg.EpgComponent
import tv.fenlebex.feature.epg.R
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.channel.mapping.ChannelMapper
import tv.fenlebex.feature.epg.model.program.Program
import tv.fenlebex.feature.epg.model.program.converter.ProgramMapper
import tv.fenlebex.feature.epg.data.IEPGDataProvider
import tv.fenlebex.feature.epg.viewModel.EpgViewModel
import tv.fenlebex.feature.epg.viewModel.ProgramPosition
import tv.fenlebex.library.helpers.FragmentEventHandler
import tv.fenlebex.library.messages.Logger
import tv.fenlebex.library.messages.MessageKey
import tv.fenlebex.library.helpers.ParentalEventHandler
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2
import tv.fenlebex.library.managers.events.ManagerEvent
import tv.fenlebex.library.managers.localization.impl.LocalizationManager
import java.util.Date
import javax.inject.Inject

/**
 *
 * Shows the EPG.
 * Any interaction of the user with the EPG is handled in [EPGViewGroup],
 * which will inform this fragment by calling the methods of the [EPGInteractionListener] interface.
 *
 * Uses [EpgViewModel] to manage the data across Android lifecycle changes.
 * Uses [Channel] and [Program] for ViewData.
 */
class EPGFragment : Fragment(), EPGInteractionListener, AdapterView.OnItemSelectedListener, FragmentEventHandler,
    ProgramRecordingInfoReceiver, ParentalEventHandler, ChannelTimeshiftInfoReceiver {

    /**
     * Filled by the subcomponent in onAttach, so it may only be read from onAttach onward.
     */
    @Inject
    lateinit var epgViewModel: EpgViewModel

    /**
     * The host context must implement EpgComponent and the parent fragment must implement
     * IEPGDataProvider, otherwise a cast throws; injection runs before super.onAttach.
     */
    override fun onAttach(context: Context) {
        (context as EpgComponent)
            .subcomponent()
            .inject(this)
        // The provider is set before initObservers calls init, so the view model has a source for
        // its data from the start.
        epgViewModel.dataProvider = parentFragment as IEPGDataProvider
        super.onAttach(context)
    }

    /**
     *  Each observer is registered with its own lifecycle owner wrapping the given lifecycle.
     */
    private fun initObservers(lifecycle: Lifecycle) {
        (arguments?.get("CURRENTLY_PLAYING_PROGRAM_ID")).apply {
            // When arguments or the key are absent, Kotlin's Any?.toString() turns null into the
            // text "null", and that text is what gets stored.
            epgViewModel.initialProgramId = this.toString()
        }
        (arguments?.get("CURRENTLY_PLAYING_CHANNEL_ID")).apply {
            epgViewModel.initialChannelId = this.toString()
        }

        // Only a true value shows the bar; false and null are ignored, because hiding is left to
        // the dataReloaded observer.
        epgViewModel.dataLoadingTrigger.observe(LoadingLifecycleOwner(lifecycle), {
            if (it != true) return@observe
            requireView().findViewById<ProgressBar>(R.id.epgProgressBar)?.visibility = View.VISIBLE
            epgViewModel.epgProgressBarVisible = true
        })

        // Any emission counts as a finished reload: the bar is hidden and focus goes back to the
        // selected program.
        epgViewModel.dataReloaded.observe(ReadyLifecycleOwner(lifecycle), {
            requireView().findViewById<ProgressBar>(R.id.epgProgressBar)?.visibility = View.INVISIBLE
            epgViewModel.epgProgressBarVisible = false
            requireView().findViewById<EPGViewGroup>(R.id.epgView)?.focusSelectedProgram()
        })

        // Runs on every lock change: locked data is cleared first and then recomputed for the
        // selected program only, so stale lock flags cannot survive the redraw.
        epgViewModel.parentalLockIsActive.observe(ParentalLifecycleOwner(lifecycle), {
            epgViewModel.resetProgramLockedData()
            epgViewModel.setLockedDataForSelectedProgram()
            requireView().findViewById<EPGViewGroup>(R.id.epgView)
                ?.recalculateAndRedraw(epgViewModel.selectedProgramPosition)
        })
        // Called after all three observers exist, with the current time as its argument.
        epgViewModel.init(Date())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager inserts the returned view itself.
        return inflater.inflate(R.layout.fragment_epg_horizontal, parent, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The !! throws if the layout has no epgView; the view gets the same view model before the
        // observers can trigger a redraw.
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!.apply {
            setNumberOfVisibleChannels(NUMBER_OF_VISIBLE_CHANNELS)
            this.epgViewModel = this@EPGFragment.epgViewModel
        }
        // Observers are bound to the view's lifecycle, so they are dropped when the view is
        // destroyed and registered again for each new view.
        initObservers(viewLifecycleOwner.lifecycle)
    }

    override fun onResume() {
        super.onResume()

        // Returning to a view model that already holds data skips the spinner.
        if(!epgViewModel.hasData()) {
            requireView().findViewById<ProgressBar>(R.id.epgProgressBar)?.visibility = View.VISIBLE
            epgViewModel.epgProgressBarVisible = true
        }
        // The listener is set again on every resume.
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!.setEpgInteractionListener(this)
    }

    override fun onProgramSelected(
        program: Program,
        channel: Channel,
        channelBannerTextSize: Int
    ) {
        Logger.debug("onProgramSelected - description: " + program.description)
        parentFragment?.also {
            it as IEPGDataProvider
            val libraryChannel = ChannelMapper().toLibraryObject(channel)
            val libraryProgram = ProgramMapper().toLibraryObject(program)

            // Example: a timeShiftable channel whose timeshiftInfo is null gives false; the flag
            // is true only if the program is also recorded by that info and is recordable.
            var channelIsTimeShiftable = false
            val channelTimeshiftInfo = channel.timeshiftInfo
            if (channel.timeShiftable && channelTimeshiftInfo != null) {
                channelIsTimeShiftable =
                        program.isRecordedBy(channelTimeshiftInfo) && program.isRecordable

            }
            // Nothing is forwarded when there is no parent fragment.
            it.onProgramSelected(
                libraryChannel,
                channelBannerTextSize, libraryProgram, channelIsTimeShiftable, program.isCatchupAvailable
            )
            // The parent's arrows depend on the selected channel's position and the total channel
            // count.
            it.updateNavigationArrows(epgViewModel.getChannelPosition(channel), epgViewModel.getNumberOfChannels())
        }
    }

    override fun onSelectedProgramIconLoaded(channel: Channel, channelIcon: Bitmap) {
        parentFragment?.also {
            (it as IEPGDataProvider).onChannelLogoLoaded(ChannelMapper().toLibraryObject(channel), channelIcon)
        }
    }

    /**
     * The library program is built once and sent to the parent, or, when there is none, to the
     * host context, which must then implement IEPGDataProvider.
     */
    override fun onProgramClicked(program: Program, channel: Channel) {
        Logger.debug("onProgramClicked - description: " + program.description)
        val convertedEpgProgram = ProgramMapper().toLibraryObject(program)

        parentFragment?.also {
            (it as IEPGDataProvider).showProgramDetails(convertedEpgProgram)
        } ?: run {
            (context as IEPGDataProvider).showProgramDetails(convertedEpgProgram)
        }
    }

    /**
     * Only logs the selected item; selection has no other effect here.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = parent?.adapter?.getItem(position)
        Logger.debug("onItemSelected $item")
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        Logger.debug("onNothingSelected ")
    }

    /**
     * The parent pushes raw library EPG data here; the view model converts and stores it.
     */
    fun receiveEPGData(epg: MutableMap<String, MutableList<tv.fenlebex.library.managers.content.api.epg.json.Program>>) {
        epgViewModel.receiveEPGData(epg)
    }

    fun receiveChannelsForCategory(channels: MutableList<UserChannel>) {
        epgViewModel.receiveChannelsForCategory(channels)
    }

    /**
     * Forwards the key event to the EPG view.
     * */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A null event is reported as unhandled without reaching the view.
        return event?.let {
            requireView().findViewById<EPGViewGroup>(R.id.epgView)!!.onKeyDown(keyCode, event)
        } ?: false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Same null handling as onKeyDown.
        return event?.let {
            requireView().findViewById<EPGViewGroup>(R.id.epgView)!!.onKeyUp(keyCode, event)
        } ?: false
    }

    /**
     * Recording state goes straight to the view, which owns the drawn program cells.
     */
    override fun receiveProgramRecordingInfo(
        channelId: String,
        programId: String,
        programRecordedOrScheduledForRecording: Boolean
    ) {
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!
            .receiveProgramRecordingInfo(channelId, programId, programRecordedOrScheduledForRecording)
    }

    override fun receiveChannelTimeshiftInfo(channelId: String, channelTimeshiftInfo: RecordingInfo2?) {
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!
            .receiveChannelTimeshiftInfo(channelId, channelTimeshiftInfo)
    }

    /**
     * Event types other than lock and unlock are ignored; setting the value triggers the parental
     * observer registered in initObservers.
     */
    override fun onParentalEvent(eventType: ManagerEvent?) {
        if (eventType == ManagerEvent.PARENTAL_UNLOCKED) {
            epgViewModel.parentalLockIsActive.value = false
        } else if (eventType == ManagerEvent.PARENTAL_LOCKED) {
            epgViewModel.parentalLockIsActive.value = true
        }
    }

    override fun onReshown(bundle: Bundle?) {
        bundle?.let {
            // A missing channel or program id returns from onReshown, leaving the selection
            // unchanged; an empty program id is still accepted.
            val channelId = it.get("CURRENTLY_PLAYING_CHANNEL_ID")?.toString() ?: return
            val programId = it.get("CURRENTLY_PLAYING_PROGRAM_ID")?.toString() ?: return
            // A value such as "40" becomes 40; text that is not a whole number makes toInt throw.
            val barLinePercent = it["PERCENT_OF_PROGRAM_AREA_TO_SHOW_TIMEBAR_LINE_AT"]?.toString()?.let {
                value -> value.toInt()
            }

            // -1 is passed when the bundle has no bar-line percent.
            try {
                if (barLinePercent != null) {
                    switchToProgram(
                        channelId,
                        programId,
                        barLinePercent
                    )
                } else {
                    switchToProgram(
                        channelId,
                        programId,
                        -1
                    )
                }
            } catch (channelNotFound: ChannelNotFoundException) {
                // If the flag is absent, a missing channel is silently ignored. If it is true, the
                // default channel is selected. If it is false, the parent reloads the channels of
                // the category.
                it["SWITCH_TO_DEFAULT_CHANNEL"]?.let {
                    if (it as Boolean) {
                        if(barLinePercent!=null) {
                            switchToDefaultChannel(barLinePercent)
                        } else {
                            switchToDefaultChannel(-1)
                        }
                    } else {
                        (parentFragment as IEPGDataProvider).reloadChannels()
                        return@let
                    }
                }
            }
        }
    }

    /**
     * An empty program id picks the program running now on that channel; otherwise the program is
     * looked up by id.
     */
    private fun switchToProgram(channelId: String, programId: String, percentOfProgramAreaToKeepTimeBarLineAt: Int) {
        val selectedProgramPosition =
            if (programId.isNotEmpty()) {
                epgViewModel.getProgramPositionAt(channelId, programId)
            } else {
                epgViewModel.getProgramPositionAt(channelId, Date())
            }
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!
            .selectEvent(selectedProgramPosition, percentOfProgramAreaToKeepTimeBarLineAt)
    }

    /**
     * Selects a default-constructed ProgramPosition with the same bar-line handling as
     * switchToProgram.
     */
    private fun switchToDefaultChannel(percentOfProgramAreaToKeepTimeBarLineAt: Int) {
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!
            .selectEvent(ProgramPosition(), percentOfProgramAreaToKeepTimeBarLineAt)
    }

    fun refreshSelectedProgram() {
        requireView().findViewById<EPGViewGroup>(R.id.epgView)!!.refreshSelectedProgram()
    }

    fun onChannelNumberSelected(channelNumber: Int) {
        // -1 marks a number with no matching channel in the view model.
        val channelIndex = epgViewModel.getChannelIndex(channelNumber)
        // An unknown number is only shown to the user; the selection stays where it is.
        if (channelIndex == -1) {
            informUserChannelNotFound(channelNumber)
            return
        }

        // Finds the program running at this moment on the chosen channel row.
        val currentProgramPosition = epgViewModel.getProgramPositionAtTime(
            channelIndex,
            Date().time
        )
        // A missing program is only logged; the grid is still redrawn with that position.
        if (currentProgramPosition.programIndex == -1) {
            Logger.debug(TAG, "Could not find program at time ${Date().time}!")
        }

        val epgView = requireView().findViewById<EPGViewGroup>(R.id.epgView)!!
        epgView.recalculateAndRedraw(currentProgramPosition)
        // Focus moves to the grid so that the following key presses go to it.
        epgView.requestFocus()
    }

    private fun informUserChannelNotFound(channelNumber: Int) {
        val displayText = LocalizationManager.getInstance()
            .get(MessageKey.BEETV_EPG_CHANNEL_NOT_FOUND, String::class.java)

        // For channel 12, every %CHANNEL_NUMBER% in the localized text becomes "12"; % has no
        // special meaning in a regex.
        val translatedMessageWithChannelNo =
            displayText.replace("%CHANNEL_NUMBER%".toRegex(), channelNumber.toString())

        Toast.makeText(requireContext(), translatedMessageWithChannelNo, Toast.LENGTH_SHORT)
            .show()

        Logger.debug(TAG, translatedMessageWithChannelNo)
    }

    /**
     * Adds nothing beyond the superclass; observers are cleared through the view lifecycle.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Lifecycle owners that hand out the given lifecycle, one per observer.
     */
    private class LoadingLifecycleOwner(private val source: Lifecycle) : LifecycleOwner {
        /**
         * Returns the lifecycle passed to initObservers, so this owner lives exactly as long as
         * the fragment's view.
         */
        override fun getLifecycle(): Lifecycle {
            return source
        }

    }

    /**
     * Same behaviour as LoadingLifecycleOwner, used for the dataReloaded observer.
     */
    private class ReadyLifecycleOwner(private val source: Lifecycle) : LifecycleOwner {
        override fun getLifecycle(): Lifecycle {
            return source
        }

    }

    /**
     * Used for the parentalLockIsActive observer.
     */
    private class ParentalLifecycleOwner(private val source: Lifecycle) : LifecycleOwner {
        override fun getLifecycle(): Lifecycle {
            return source
        }
    }

    companion object {
        /**
         * Passed to the view in onActivityCreated as the number of channel rows shown at once.
         */
        private const val NUMBER_OF_VISIBLE_CHANNELS = 6
        private const val TAG: String = "EPGFragment"
    }
}
