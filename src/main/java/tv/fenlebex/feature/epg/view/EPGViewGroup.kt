package tv.fenlebex.feature.epg.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.ViewGroup
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.view.fastDraw.EpgChannelIconsCache
import tv.fenlebex.feature.epg.view.fastDraw.EpgChannelsPainter
import tv.fenlebex.feature.epg.view.fastDraw.EpgProgramsPainter
import tv.fenlebex.feature.epg.view.fastDraw.EpgRes
import tv.fenlebex.feature.epg.view.fastDraw.EpgTimeBarPainter
import tv.fenlebex.feature.epg.view.fastDraw.IIconCacheInterface
import tv.fenlebex.feature.epg.viewModel.EpgViewModel
import tv.fenlebex.feature.epg.viewModel.ProgramPosition
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2

/**
 * The EPG grid: a time bar on top, a column of channels on the left and the programmes of each
 * channel along the time axis, all drawn by the fastDraw painters from [EpgViewModel]'s data.
 * While the grid holds the focus the D-pad moves the selection (left/right: programme, up/down: channel, page keys: a page of
 * channels, fast forward/rewind: a day); the fragment is told of every selection and click through
 * [EPGInteractionListener].
 */
class EPGViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs), IIconCacheInterface {

    enum class Direction {
        UP, DOWN
    }

    lateinit var epgViewModel: EpgViewModel

    private var epgInteractionListener: EPGInteractionListener? = null
    private var numberOfVisibleChannels = 6
    private var firstVisibleChannel = 0
    /** The time the user is at: kept from channel to channel while the selection airs at it, else taken anew (now on the airing programme). */
    private var userTime = 0L

    private var epgRes: EpgRes? = null
    private var timeBarPainter: EpgTimeBarPainter? = null
    private var channelsPainter: EpgChannelsPainter? = null
    private var programsPainter: EpgProgramsPainter? = null
    private val iconsCache = EpgChannelIconsCache(context, this)

    init {
        setWillNotDraw(false)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setNumberOfVisibleChannels(numberOfVisibleChannels: Int) {
        this.numberOfVisibleChannels = numberOfVisibleChannels
    }

    fun setEpgInteractionListener(listener: EPGInteractionListener) {
        epgInteractionListener = listener
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // no child views: everything is drawn in onDraw
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && epgRes == null) {
            val res = EpgRes(context, w)
            epgRes = res
            timeBarPainter = EpgTimeBarPainter(res)
            channelsPainter = EpgChannelsPainter(res, iconsCache)
            programsPainter = EpgProgramsPainter(res)
            scrollToSelection(-1)
        }
    }

    private fun hasData() = this::epgViewModel.isInitialized && epgViewModel.hasData()

    private fun selectionValid(position: ProgramPosition) =
        position.channelIndex in 0 until epgViewModel.channelCount &&
                position.programIndex in epgViewModel.getPrograms(position.channelIndex).indices

    /**
     * Scrolls to the selected programme, tells the listener about it and takes the focus (after a data reload).
     */
    fun focusSelectedProgram() {
        recalculateAndRedraw(epgViewModel.selectedProgramPosition)
        requestFocus()
    }

    /**
     * Selects the programme at the given position, scrolls it into view and redraws the grid.
     */
    fun recalculateAndRedraw(position: ProgramPosition) {
        selectEvent(position, -1)
    }

    /**
     * Selects the programme at the given position. With a percentage above -1 the current time is
     * placed at that percentage of the programme area's width; otherwise the programme is only
     * scrolled into view.
     */
    fun selectEvent(position: ProgramPosition, percentOfProgramAreaToKeepTimeBarLineAt: Int) {
        if (!hasData()) {
            invalidate()
            return
        }
        if (selectionValid(position)) {
            epgViewModel.setSelectedProgram(position)
        }
        scrollToSelection(percentOfProgramAreaToKeepTimeBarLineAt)
        notifyProgramSelected()
        invalidate()
    }

    fun refreshSelectedProgram() {
        notifyProgramSelected()
        invalidate()
    }

    fun receiveProgramRecordingInfo(channelId: String, programId: String, programRecordedOrScheduledForRecording: Boolean) {
        if (epgViewModel.updateProgramRecordingInfo(channelId, programId, programRecordedOrScheduledForRecording)) {
            invalidate()
        }
    }

    fun receiveChannelTimeshiftInfo(channelId: String, channelTimeshiftInfo: RecordingInfo2?) {
        if (epgViewModel.updateChannelTimeshiftInfo(channelId, channelTimeshiftInfo)) {
            invalidate()
        }
    }

    override fun onIconAcquired(channel: Channel, icon: Bitmap) {
        if (hasData() && epgViewModel.selectedChannel?.id == channel.id) {
            epgInteractionListener?.onSelectedProgramIconLoaded(channel, icon)
        }
        postInvalidate()
    }

    private fun notifyProgramSelected() {
        val position = epgViewModel.selectedProgramPosition
        if (!selectionValid(position)) return
        val channel = epgViewModel.getChannel(position.channelIndex)
        epgInteractionListener?.onProgramSelected(
            epgViewModel.getProgram(position), channel, epgRes?.programLayoutTextSize ?: 0
        )
        iconsCache.getIcon(channel)?.let { epgInteractionListener?.onSelectedProgramIconLoaded(channel, it) }
    }

    private fun programAreaWidth(res: EpgRes) = width - res.channelLayoutWidth - 2 * res.gradientShadowWidth

    /**
     * Moves the visible rows so the selected channel is among them and the time axis so the
     * selected programme (or, with a percentage, the current time) is in view.
     */
    private fun scrollToSelection(percent: Int) {
        val res = epgRes ?: return
        if (!hasData()) return
        val position = epgViewModel.selectedProgramPosition
        if (!selectionValid(position)) return

        val lastFirst = maxOf(0, epgViewModel.channelCount - numberOfVisibleChannels)
        if (position.channelIndex < firstVisibleChannel) {
            firstVisibleChannel = position.channelIndex
        } else if (position.channelIndex >= firstVisibleChannel + numberOfVisibleChannels) {
            firstVisibleChannel = position.channelIndex - numberOfVisibleChannels + 1
        }
        firstVisibleChannel = firstVisibleChannel.coerceIn(0, lastFirst)

        val window = programAreaWidth(res) * res.millisPerPixel
        val program = epgViewModel.getProgram(position)
        var left = res.getTimeFrom(scrollX)
        if (percent > -1) {
            left = System.currentTimeMillis() - window * percent / 100
        } else if (program.startTime < left && program.endTime <= left + window) {
            left = program.startTime
        } else if (program.startTime < left) {
            // a programme longer than the window: keep its start in view unless it is already cut
            if (program.endTime < left) left = program.startTime
        } else if (program.endTime > left + window) {
            left = minOf(program.startTime, program.endTime - window)
        }
        val newScrollX = ((left - res.timeOffset) / res.millisPerPixel).toInt()
        scrollTo(newScrollX, firstVisibleChannel * res.channelHeightWithMargin)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val res = epgRes ?: return
        res.setViewBounds(scrollX, scrollY, width, height)
        res.resetTimeBoundaries(scrollX, scrollX + width)
        if (!hasData()) return

        val selected = epgViewModel.selectedProgramPosition
        val last = minOf(epgViewModel.channelCount - 1, firstVisibleChannel + numberOfVisibleChannels)
        val channels = epgViewModel.getChannels(firstVisibleChannel, last)
        for ((index, channel) in channels) {
            programsPainter?.drawPrograms(
                canvas, epgViewModel.getPrograms(index), programsPainter!!.getTopFrom(index), channel,
                epgViewModel.getSelectedProgramIndexForChannel(index), epgViewModel
            )
        }
        channelsPainter?.draw(canvas, channels, selected.channelIndex, epgViewModel)
        val selectedTime = epgViewModel.getSelectedProgram()?.startTime ?: System.currentTimeMillis()
        timeBarPainter?.draw(canvas, selectedTime)
        programsPainter?.redrawSelectedProgram(canvas, scrollY + res.timeBarHeight)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!hasFocus() || !hasData() || !selectionValid(epgViewModel.selectedProgramPosition)) {
            return super.onKeyDown(keyCode, event)
        }
        val handled = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> moveProgram(forward = false)
            KeyEvent.KEYCODE_DPAD_RIGHT -> moveProgram(forward = true)
            KeyEvent.KEYCODE_DPAD_UP -> moveChannel(Direction.UP, 1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveChannel(Direction.DOWN, 1)
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> moveChannel(Direction.UP, numberOfVisibleChannels)
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> moveChannel(Direction.DOWN, numberOfVisibleChannels)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                epgViewModel.setCurrentDateNext(); true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                epgViewModel.setCurrentDatePrevious(); true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val position = epgViewModel.selectedProgramPosition
                epgInteractionListener?.onProgramClicked(
                    epgViewModel.getProgram(position), epgViewModel.getChannel(position.channelIndex)
                )
                true
            }
            else -> false
        }
        return handled || super.onKeyDown(keyCode, event)
    }

    /**
     * Selects the next or previous programme of the channel; past the loaded ones, more EPG is
     * asked for in that direction.
     */
    private fun moveProgram(forward: Boolean): Boolean {
        val moved = if (forward) epgViewModel.selectNextProgramPosition() else epgViewModel.selectPreviousProgramPosition()
        if (moved) {
            recalculateAndRedraw(epgViewModel.selectedProgramPosition)
        } else {
            epgViewModel.getMoreEpgData(forPast = !forward)
        }
        return true
    }

    /**
     * Moves the selection by the given number of channels, to the programme airing at the time the
     * user is at (or the closest one). Returns false at the first or last channel.
     */
    private fun moveChannel(direction: Direction, distance: Int): Boolean {
        val position = epgViewModel.selectedProgramPosition
        val channelIndex = when (direction) {
            Direction.UP -> {
                if (!epgViewModel.hasPreviousChannel(position)) return false
                maxOf(0, position.channelIndex - distance)
            }
            Direction.DOWN -> {
                if (!epgViewModel.hasNextChannel(position)) return false
                minOf(epgViewModel.channelCount - 1, position.channelIndex + distance)
            }
        }
        val res = epgRes
        val program = epgViewModel.getProgram(position)
        if (userTime !in program.startTime until program.endTime) {
            userTime = if (program.isCurrent) System.currentTimeMillis()
            else if (res != null) maxOf(program.startTime, res.getTimeFrom(scrollX)) else program.startTime
        }
        var newPosition = epgViewModel.getProgramPositionAtTime(channelIndex, userTime)
        if (newPosition.programIndex == -1) {
            newPosition = ProgramPosition(channelIndex, epgViewModel.getProgramPositionClosestToTime(channelIndex, userTime))
        }
        if (newPosition.programIndex == -1) return false
        recalculateAndRedraw(newPosition)
        return true
    }
}
