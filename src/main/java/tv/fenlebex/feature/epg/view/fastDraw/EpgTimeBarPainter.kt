/*
 * Paints the EPG time bar: a background strip, half-hour tick marks with full-hour labels,
 * optional arrow icons, a centered selected-time readout over the channel column, a top stroke and
 * a current-time marker. draw is the single entry point and calls the private helpers in a fixed
 * order. The helpers share the inherited measuringRect and paintBackground and the mPaint field,
 * so each step resets the geometry and paint settings it needs before drawing. Only the label and
 * tick section runs inside a saved clip, and the later steps draw over it unclipped.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import tv.fenlebex.feature.epg.theme.Constants
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class EpgTimeBarPainter(epgRes: EpgRes) : EpgBasePainter(epgRes){

    /**
     * Shared text paint; its color, size, alignment and alpha are changed by several steps, so
     * each step sets what it uses first.
     */
    private val mPaint : Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = epgRes.typeface
    }
    
    /**
     * Reused clip bounds for the scrollable part of the bar, right of the channel column and
     * shadow.
     */
    private val clipRect: Rect = Rect()

    // Function to check if text intersects with rectangle horizontally
    private fun textIntersectsRectHorizontally(textStartX: Float, textEndX: Float, rect: Rect): Boolean {
        // Check if text starts or ends inside the rectangle
        return (textStartX >= rect.left && textStartX <= rect.right) ||
                (textEndX >= rect.left && textEndX <= rect.right) ||
                // Check if text spans across the rectangle
                (textStartX <= rect.left && textEndX >= rect.right)
    }
    /**
     * Uses the default time zone of GregorianCalendar, so an instant counts as a full hour by
     * local wall-clock minutes.
     */
    private fun timeAtFullHour(time: Long): Boolean {
        val c = GregorianCalendar()
        c.time = Date(time)
        val timeMin = c.get(Calendar.MINUTE)
        return timeMin == 0
    }

    fun draw(canvas: Canvas, selectedProgramTime: Long) {
        //draw background
        val xFirst = epgRes.scrollX + epgRes.channelLayoutWidth + epgRes.gradientShadowWidth
        // The right edge is epgRes.width past xFirst, which overshoots the visible area; clipRect
        // below trims it at scrollX + width.
        measuringRect[xFirst, epgRes.scrollY, epgRes.width + xFirst] =
            epgRes.scrollY + epgRes.timeBarHeight

        clipRect[measuringRect.left, measuringRect.top, epgRes.scrollX + epgRes.width] =
            measuringRect.bottom
        // The clip stays in effect until the restore after the label loop, so the ticks and labels
        // cannot spill over the channel column.
        canvas.save()
        canvas.clipRect(clipRect)

        // This color stays on paintBackground and is reused by drawTimebarBottomStroke later in
        // this call.
        paintBackground.color = epgRes.timeBarBackground
        canvas.drawRect(measuringRect, paintBackground)

        // These stay empty when the arrows are not drawn; the overlap test that reads them is also
        // guarded by drawProgramStartTime.
        var backIconRect: Rect = Rect()
        var forwardIconRect: Rect = Rect()

        if (epgRes.drawProgramStartTime) {
            //Draw backward & forward selection arrows
            val clipsRect = Rect(canvas.clipBounds)
            val backIcon = epgRes.getBitmap(epgRes.indicatorLeftSelected)
            val realIconRect = getDrawingRectForImage(clipsRect, backIcon)
            // The back arrow sits one icon width in from the left clip edge, and the forward arrow
            // mirrors it from the right edge.
            backIconRect = Rect(
                canvas.clipBounds.left + realIconRect.width(), realIconRect.top,
                canvas.clipBounds.left + realIconRect.width() * 2, realIconRect.bottom
            )
            canvas.drawBitmap(backIcon, null, backIconRect, null)

            val forwardIcon = epgRes.getBitmap(epgRes.indicatorRightSelected)
            forwardIconRect = Rect(
                canvas.clipBounds.right - realIconRect.width() * 2, realIconRect.top,
                canvas.clipBounds.right - realIconRect.width(), realIconRect.bottom
            )
            canvas.drawBitmap(forwardIcon, null, forwardIconRect, null)
        }

        mPaint.color = epgRes.programLayoutTextColor
        mPaint.textSize = epgRes.timeBarTextSize.toFloat()

        // Eight half-hour slots give four hours of ticks.
        val timeSlotsNo = 8

        // Draw time labels
        for (i in 0..<timeSlotsNo) {
            // Rounds each slot to the nearest half hour (1,800,000 ms): for a lower boundary of
            // 10:10, slot 0 is (10:10 + 15 min) floored to 10:00, and slot 1 is 10:55 floored to
            // 10:30.
            val timeInMilliSeconds: Long = 1800000L * ((epgRes.timeLowerBoundary + 1800000 * i + 1800000 / 2) / 1800000)
            val timeStr = getShortTime(timeInMilliSeconds)
            var x = epgRes.getXFrom(timeInMilliSeconds).toFloat()
            // Half-hour marks get only a full-height 1 px separator and no label; full hours get a
            // split tick and a centered label.
            if (!timeAtFullHour(timeInMilliSeconds)) {
                val paint = Paint().apply {
                    color = epgRes.timeBarHourSeparatorColor
                }
                canvas.drawRect(
                    Rect(
                        epgRes.getXFrom(timeInMilliSeconds),
                        measuringRect.top,
                        epgRes.getXFrom(timeInMilliSeconds) + 1,
                        measuringRect.bottom
                    ),
                    paint
                )
            } else {
                val paint = Paint().apply {
                    color = epgRes.timeBarHourIndicatorColor
                }
                // The full-hour tick covers the top third and the bottom quarter, which leaves a
                // gap in the middle for the label.
                canvas.drawRect(
                    Rect(
                        epgRes.getXFrom(timeInMilliSeconds),
                        measuringRect.top,
                        epgRes.getXFrom(timeInMilliSeconds) + 1,
                        measuringRect.top + (measuringRect.bottom - measuringRect.top) / 3
                    ),
                    paint
                )
                canvas.drawRect(
                    Rect(
                        epgRes.getXFrom(timeInMilliSeconds),
                        measuringRect.top + (measuringRect.bottom - measuringRect.top) * 3 / 4,
                        epgRes.getXFrom(timeInMilliSeconds) + 1,
                        measuringRect.bottom
                    ),
                    paint
                )
                // Shifts the label left by half its width so it centers on the tick.
                x -= mPaint.measureText(timeStr) / 2
                val y = (measuringRect.top + (measuringRect.bottom - measuringRect.top) / 2 + epgRes.timeBarTextSize / 2).toFloat()

                // A copy, so the dimming below does not stay on mPaint for later labels.
                val textPaint = Paint(mPaint)
                if (epgRes.drawProgramStartTime && (textIntersectsRectHorizontally(
                        x,
                        x + textPaint.measureText(timeStr),
                        backIconRect
                    ) || textIntersectsRectHorizontally(
                        x,
                        x + textPaint.measureText(timeStr),
                        forwardIconRect
                    ))
                ) {
                    // Labels that overlap either arrow icon are drawn at a quarter of full
                    // opacity.
                    textPaint.alpha = 64
                }
                canvas.drawText(timeStr, x, y, textPaint)
            }
        }
        canvas.restore()

        // These steps run after restore, so they draw outside the label clip and on top of it.
        drawTimeLine(canvas, selectedProgramTime)

        drawTimebarBottomStroke(canvas)

        drawTimebarDayIndicator(canvas)
    }

    /**
     * Draw time line showing exact time of selected program
     *
     * @param canvas
     */
    private fun drawTimeLine(canvas: Canvas, selectedProgramTime: Long) {
        //draw leftmost part of time bar where done button is
        measuringRect[epgRes.scrollX, epgRes.scrollY, epgRes.scrollX + epgRes.channelLayoutWidth] =
            epgRes.scrollY + epgRes.timeBarHeight

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = epgRes.timeBarBackground
        }
        canvas.drawRect(measuringRect, paint)

        //Show center time
        mPaint.color = epgRes.programLayoutTextColor
        mPaint.textSize = epgRes.timeBarTextSize.toFloat()
        // Centers the text on the channel column; the alignment is set back to LEFT right after.
        mPaint.textAlign = Paint.Align.CENTER

        canvas.drawText(
            EpgRes.formatTime(selectedProgramTime),
            (measuringRect.left + (measuringRect.right - measuringRect.left) / 2).toFloat(),
            (measuringRect.top + (measuringRect.bottom - measuringRect.top) / 2 + epgRes.timeBarTextSize / 2).toFloat(),
            mPaint
        )
        //Reset text align to left for rest of timebar drawing
        mPaint.textAlign = Paint.Align.LEFT

        if (epgRes.drawProgramStartTime) {
            // show forward & backward selection arrows for time change
            val clipRect = Rect(
                measuringRect.left, measuringRect.top,
                measuringRect.right, measuringRect.bottom
            )
            // Only this bitmap's size sets the dimensions of both arrow rects; the right-arrow
            // bitmap is drawn into the same size.
            val centerIcon = epgRes.getBitmap(epgRes.indicatorDateLeftSelected)
            //get time selection center indicator image size
            val realIconRect = getDrawingRectForImage(
                clipRect,
                centerIcon
            )
            //draw back icon
            var tempRect = Rect(
                realIconRect.left - (0 + (measuringRect.right - measuringRect.left) / 2) + (realIconRect.right - realIconRect.left) / 2,
                realIconRect.top,
                realIconRect.right - (0 + (measuringRect.right - measuringRect.left) / 2) + (realIconRect.right - realIconRect.left) / 2,
                realIconRect.bottom
            )
            // The back arrow is realIconRect moved left by half the column width and right by half
            // an icon width.
            canvas.drawBitmap(centerIcon, null, tempRect, null)
            // draw forward icon
            tempRect = Rect(
                realIconRect.left + (0 + (measuringRect.right - measuringRect.left) / 2) - (realIconRect.right - realIconRect.left) * 2,
                realIconRect.top,
                realIconRect.right + (0 + (measuringRect.right - measuringRect.left) / 2) - (realIconRect.right - realIconRect.left) * 2,
                realIconRect.bottom
            )
            // The forward arrow is realIconRect moved right by half the column width and left by
            // two icon widths.
            canvas.drawBitmap(epgRes.getBitmap(epgRes.indicatorDateRightSelected), null, tempRect, null)
        }
    }

    private fun drawTimebarBottomStroke(c: Canvas) {
        // A strip gradientShadowWidth tall at the top of the bar, painted with the background
        // color set earlier in draw.
        measuringRect[epgRes.scrollX, epgRes.scrollY, epgRes.scrollX + epgRes.width] =
            epgRes.scrollY + epgRes.gradientShadowWidth

        c.drawRect(measuringRect, paintBackground)
    }

    private fun getShortTime(timeInMilliSeconds: Long): String {
        return Constants.sdfTime.format(Date(timeInMilliSeconds))
    }

    /**
     * Draws current time line
     *
     * @param c
     */
    private fun drawTimebarDayIndicator(c: Canvas) {
        //show current time marker if the current timestamp is in the range
        val now = System.currentTimeMillis()
        val lowerTime = epgRes.timeLowerBoundary
        val upperTime = epgRes.timeUpperBoundary

        // The half-open range hides the marker exactly at the upper boundary.
        if (lowerTime <= now && upperTime > now) {
            mPaint.color = epgRes.timeBarLineColor
            mPaint.textSize = epgRes.timeBarNowLabelTextSize
            // Alpha is set after color because setting the color also replaces the alpha; draw
            // sets the color again on its next run.
            mPaint.alpha = epgRes.gradientShadowAlpha
            val bounds = Rect()
            val text = epgRes.timeBarNowLabelText
            mPaint.getTextBounds(text, 0, text.length, bounds)

            val x = epgRes.getXFrom(now)
            val y = (epgRes.scrollY + bounds.height()).toFloat()

            c.drawText(text, (x - bounds.width() / 2).toFloat(), y, mPaint)

            // The line starts one bar height below the label baseline and runs down to the view
            // height plus 8 px below y.
            val top = (y + epgRes.timeBarHeight).toInt()

            measuringRect[x, top, epgRes.timeBarLineWidth + x] = epgRes.height + 8 + y.toInt()
            c.drawRect(measuringRect, mPaint)
        }
    }
}
