/*
 * Paints the program cells of EPG channel rows onto a Canvas, taking time-to-x mapping, sizes and
 * colors from EpgRes. drawPrograms walks one channel's programs and draws those inside the visible
 * time window. While doing so it remembers the row top, program and channel at the selected
 * position, so redrawSelectedProgram can paint that cell again, magnified and clipped to the
 * program area. Each cell is built in a fixed order: background, a progress strip for current
 * programs, icons, then title and optional start time. These steps mutate the shared measuringRect
 * and paint in turn, so reordering them shifts positions and colors.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import timber.log.Timber
import tv.fenlebex.feature.epg.R
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.model.program.Program
import tv.fenlebex.feature.epg.theme.DrawableIcons
import tv.fenlebex.feature.epg.viewModel.EpgViewModel
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2
import java.text.SimpleDateFormat
import java.util.Locale

class EpgProgramsPainter(epgRes: EpgRes) : EpgBasePainter(epgRes) {
    /**
     * Reused for every cell; color, alpha, shader, textSize and typeface carry over between draws,
     * so each step sets what it needs.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * -1 means nothing selected has been drawn yet. These three fields are overwritten by
     * drawPrograms and never cleared here.
     */
    private var topOfSelectedChannel: Int = -1
    private var selectedProgram: Program? = null
    private var drawnChannel: Channel? = null

    init {
        paint.typeface = epgRes.typeface
    }

    fun drawPrograms(
        canvas: Canvas,
        programs: List<Program>,
        top: Int,
        channel: Channel,
        selectedProgramPosition: Int,
        epgViewModel: EpgViewModel,
    ) {
        var programVisible = false
        // Assumes programs are in time order: after a visible run, the first invisible program
        // ends the loop. For visibility 0,0,1,1,0 it draws indices 2 and 3 and stops at 4.
        for (i in programs.indices) {
            if (isProgramVisible(programs[i].startTime, programs[i].endTime)) {
                if (i == selectedProgramPosition) {
                    topOfSelectedChannel = top
                    selectedProgram = programs[i]
                    drawnChannel = channel
                }
                drawProgram(canvas, top, programs[i], channel, i == selectedProgramPosition, epgViewModel)
                programVisible = true
            } else if (programVisible) {
                break;
            }
        }
    }

    private fun drawProgram(
        canvas: Canvas,
        top: Int,
        program: Program,
        channel: Channel?,
        isSelected: Boolean,
        epgViewModel: EpgViewModel?,
    ) {
        var selectedMagnification = 0
        if (isSelected) selectedMagnification = epgRes.selectedProgramMagnification.toInt()

        // Grows the cell by the magnification on every side. With top 100, marginTop 2, height 60,
        // marginBottom 2 and magnification 4, top is 98 and bottom is 162.
        measuringRect[epgRes.getXFrom(program.startTime) - selectedMagnification, top - selectedMagnification + epgRes.programLayoutMarginTop, epgRes.getXFrom(program.endTime) - epgRes.gradientShadowWidth + selectedMagnification] = top + epgRes.channelLayoutHeight + selectedMagnification - epgRes.programLayoutMarginBottom
        // Taken before padding is removed; the lock bitmap is only drawn if it is narrower than
        // this.
        val minimumWidthToDrawText = measuringRect.width()
        // If none of the three states holds, the color left by the previous draw is kept.
        if (program.isCurrent) {
            paint.color = epgRes.programLayoutBackgroundCurrent
        } else if (program.isPast) {
            paint.color = epgRes.programLayoutBackgroundPast
            if (channel != null && channel.timeShiftable) {
            }
        } else if (program.isFuture) {
            paint.color = epgRes.programLayoutBackgroundFuture
        }
        if (isSelected) {
            paint.alpha = 255
            // The selected color includes its own alpha, replacing the 255 set above.
            if (epgRes.highlightChannelOnFocus) {
                paint.color = epgRes.programLayoutBackgroundSelectedColor
            }
        }

        // The gradient runs from the top-left to the bottom-right corner and replaces the solid
        // color for the fill.
        if (!isSelected) {
            val shader: Shader = LinearGradient(
                measuringRect.left.toFloat(), measuringRect.top.toFloat(),
                measuringRect.right.toFloat(), measuringRect.bottom.toFloat(),
                epgRes.programLayoutBackgroundGradientLeft,
                epgRes.programLayoutBackgroundGradientRight,
                Shader.TileMode.CLAMP
            )
            paint.shader = shader
        }


        canvas.drawRect(measuringRect, paint)
        // Cleared so later text and bitmaps are not painted with the gradient.
        paint.shader = null
        if (epgRes.highlightProgramOnFocus && program.isCurrent) {
            val now = System.currentTimeMillis()
            val percentageRect = Rect()
            // Strip twice timeBarLineWidth tall along the bottom, from the cell's left edge to the
            // x of the current time.
            percentageRect[measuringRect.left, measuringRect.bottom - epgRes.timeBarLineWidth * 2, epgRes.getXFrom(now)] = measuringRect.bottom
            val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            progressPaint.color = epgRes.programLayoutBackgroundRecordable
            canvas.drawRect(percentageRect, progressPaint)
        }

        // Inset after the background so icons anchor to the padded right edge and text to the
        // padded left.
        measuringRect.left += epgRes.channelLayoutPadding + epgRes.channelLayoutPaddingLeft
        measuringRect.right -= epgRes.channelLayoutPadding
        val iconsWidth = drawIconsOnProgram(program, canvas, epgViewModel, channel, isSelected)

        paint.color = epgRes.programLayoutTextColor
        if (isSelected) {
            paint.color = epgRes.programLayoutSelectedTextColor
        }
        // Halved when the start time is drawn too, since two lines share the cell.
        paint.textSize = if (epgRes.drawChannelName) (epgRes.programLayoutTextSize.toFloat() / 2) else epgRes.programLayoutTextSize.toFloat()
        if (program.isParentalLocked) {
            val rect = getDrawingRectForImage(measuringRect, epgRes.parentalLockBitmap)
            if (minimumWidthToDrawText > rect.width()) {
                canvas.drawBitmap(if (isSelected) epgRes.selectedParentalLockBitmap else epgRes.parentalLockBitmap, null, rect, paint)
            }
        } else {
            val boundsRectF = Rect()
            paint.typeface = epgRes.typefaceBold
            paint.getTextBounds(program.title.uppercase(Locale.getDefault()), 0, program.title.uppercase(Locale.getDefault()).length, boundsRectF)
            // Sets the text baseline. Without the start time line, top 10, bottom 70 and text
            // height 20 give 10 + 30 + 10 = 50, centring the title; otherwise it sits a full text
            // height plus startingChannelIndex * 2 below the middle.
            measuringRect.top +=
                if (epgRes.drawChannelName) (measuringRect.bottom - measuringRect.top) / 2 + boundsRectF.height() + epgRes.startingChannelIndex * 2 else (measuringRect.bottom - measuringRect.top) / 2 + boundsRectF.height() / 2
            val originalText = program.title.uppercase(Locale.getDefault())
            val availableWidth = (measuringRect.right - measuringRect.left).toFloat() - iconsWidth
            // Number of characters that fit in the padded width minus the width taken by icons.
            var charactersToDraw = paint.breakText(originalText, true, availableWidth, null)
            var textToDraw: String = originalText.substring(0, charactersToDraw)
            // Shorten the cut text by one more character to make room for the ellipsis
            if (textToDraw.length < program.title.length && textToDraw.length > 2)
                // Example: if only "NEWS TON" of "NEWS TONIGHT" fits, "NEWS TO.." is drawn.
                textToDraw = textToDraw.substring(0, textToDraw.length - 1) + ".."

            canvas.drawText(textToDraw, measuringRect.left.toFloat(), measuringRect.top.toFloat(), paint)

            if (epgRes.drawChannelName) {
                // Moves the baseline up by the text height plus startingChannelIndex * 4, so the
                // start time appears above the title.
                measuringRect.top -= boundsRectF.height() + epgRes.startingChannelIndex * 4
                val textToDraw = getShortTime(program.startTime)
                if (null != textToDraw) {
                    // Truncated the same way as the title, but without subtracting icon width.
                    charactersToDraw = paint.breakText(textToDraw, true, measuringRect.right - measuringRect.left.toFloat(), null)
                    var shortName: String = textToDraw.substring(0, charactersToDraw)
                    if (shortName.length < textToDraw.length && shortName.length > 2)
                        shortName = shortName.substring(0, shortName.length - 1) + ".."
                    paint.typeface = epgRes.typeface
                    canvas.drawText(shortName, measuringRect.left.toFloat(), measuringRect.top.toFloat(), paint)
                }
            }
        }

    }

    /**
     * Returns the total width of the icons drawn. Icon size is a third of the cell height: at
     * height 60, dimension is 20 and rightMargin 5, so the timeshift icon occupies the last 20 px
     * and the record icon spans right - 45 to right - 25.
     */
    private fun drawIconsOnProgram(
        program: Program,
        canvas: Canvas,
        epgViewModel: EpgViewModel?,
        channel: Channel?,
        isSelected: Boolean,
    ): Int {
        var ret = 0
        if (program.isParentalLocked) return ret
        if (!program.hasIcons()) return ret

        val dimension: Int = (measuringRect.bottom - measuringRect.top) / 3
        val rightMargin = dimension / 4

        // The flag is set before the request, so later frames do not request again; the record
        // icon can only appear on a frame after the flag was set.
        if (program.isRecordingInfoFetched) {
            if (program.isRecordedOrScheduled && roomForDisplayingIcons(measuringRect, dimension)) {
                val recordIcon = DrawableIcons.getDrawable(R.drawable.cib_record_enabled_icon, false)
                val boundsRectF = Rect(measuringRect.right - dimension * 2 - rightMargin,
                    (measuringRect.top + measuringRect.bottom) / 2 - dimension / 2,
                    measuringRect.right - dimension - rightMargin,
                    (measuringRect.top + measuringRect.bottom) / 2 + dimension / 2)
                recordIcon.bounds = boundsRectF
                recordIcon.draw(canvas)
                ret += boundsRectF.width()
            }
        } else {
            program.isRecordingInfoFetched = true
            epgViewModel?.fetchRecordingData(program.channelId, program.id)
        }
        // The timeshift icon needs a timeshiftable channel with timeshift info that covers this
        // program.
        if (channel != null && channel.timeShiftable) {
            val timeshiftInfo: RecordingInfo2? = channel.timeshiftInfo
            if (timeshiftInfo != null) {
                if (program.isRecordedBy(timeshiftInfo)) {
                    if (roomForDisplayingIcons(measuringRect, dimension)) {
                        val timeshiftIcon: Drawable = if (isSelected) DrawableIcons.getDrawable(R.drawable.epg_capability_timeshift_dark, false)
                        else DrawableIcons.getDrawable(R.drawable.epg_capability_timeshift, false)
                        val boundsRectF = Rect(measuringRect.right - dimension, (measuringRect.top + measuringRect.bottom) / 2 - dimension / 2, measuringRect.right, (measuringRect.top + measuringRect.bottom) / 2 + dimension / 2)
                        timeshiftIcon.bounds = boundsRectF
                        timeshiftIcon.draw(canvas)
                        ret += boundsRectF.width()
                    }
                }
            }
        }
        return ret
    }

    /**
     * Width must exceed five icon sizes; with dimension 20, more than 100 px.
     */
    private fun roomForDisplayingIcons(drawingRect: Rect, iconDimension: Int): Boolean = (drawingRect.right - drawingRect.left) > iconDimension * 5

    /**
     * Paints the remembered selected cell again, magnified. Clipping keeps it right of the channel
     * column and shadow, within the viewport width and seven rows from top. The null view model
     * means no recording fetch is triggered from here.
     */
    fun redrawSelectedProgram(canvas: Canvas, top: Int) {
        if (topOfSelectedChannel > -1) {
            Timber.d("Selected program last channel $, $selectedProgram, $topOfSelectedChannel")
            canvas.save()
            canvas.clipRect(
                Rect(
                    epgRes.scrollX + epgRes.channelLayoutWidth + epgRes.gradientShadowWidth,
                    top,
                    epgRes.scrollX + epgRes.width,
                    top + epgRes.channelLayoutHeight * 7
                )
            )
            if (null != selectedProgram)
                drawProgram(canvas, topOfSelectedChannel, selectedProgram!!, drawnChannel, true, null)
            canvas.restore()
        }
    }

    /**
     * False only when both start and end lie outside the window and the program does not span it.
     * With window 10..20: 5..8 is hidden, 5..25 spans it and 15..30 overlaps it, so both are
     * visible.
     */
    private fun isProgramVisible(start: Long, end: Long): Boolean {
        return !((epgRes.timeLowerBoundary > start || epgRes.timeUpperBoundary < start)
            && (epgRes.timeLowerBoundary > end || epgRes.timeUpperBoundary < end)
            && (start > epgRes.timeLowerBoundary || end < epgRes.timeUpperBoundary))
    }

    /**
     * 24-hour time in the formatter's default time zone; a new formatter is created on each call.
     */
    private fun getShortTime(start: Long): String? = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(start)

}
