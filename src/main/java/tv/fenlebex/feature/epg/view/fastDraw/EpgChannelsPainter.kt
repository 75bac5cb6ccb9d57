/*
 * Draws the channel column of the EPG at the current scroll offset. It fills the column
 * background, then for each channel row below the time bar it draws the row background, an
 * optional selection highlight, the channel number, the icon if cached, and, when date switching
 * is on, a shortened channel name. While drawing, it also asks the view model once per channel for
 * timeshift info. Icon misses return nothing and rely on the cache listener to trigger a redraw.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.graphics.Canvas
import android.graphics.Paint
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.viewModel.EpgViewModel

class EpgChannelsPainter(epgRes: EpgRes, private val epgChannelIconsCache: EpgChannelIconsCache) : EpgBasePainter(epgRes) {
    private val paintChannelNumberText: Paint

    init {
        paintChannelNumberText = Paint(Paint.ANTI_ALIAS_FLAG)
        paintChannelNumberText.textSize = epgRes.timeBarTextSize.toFloat()
        paintChannelNumberText.setTextAlign(Paint.Align.LEFT)
        paintChannelNumberText.color = epgRes.programLayoutTextColor
        paintChannelNumberText.typeface = epgRes.typeface
    }

    fun draw(canvas: Canvas, channels: List<Pair<Int, Channel>>, selectedChannelIndex: Int, epgViewModel: EpgViewModel) {
        var top: Int
        // The background spans from the scroll position down through the time bar plus the view
        // height, so it covers the whole visible column.
        drawingRect[epgRes.scrollX, epgRes.scrollY, epgRes.scrollX + epgRes.channelLayoutWidth] = epgRes.scrollY + epgRes.timeBarHeight + epgRes.height
        canvas.drawRect(drawingRect, paintBackground)
        for (pair in channels) {
            val channel = pair.second
            // The flag is set before the request, so each channel is fetched at most once across
            // redraws. Rows skipped below still get fetched.
            if (!channel.fetchedTimeshiftinfo) {
                channel.fetchedTimeshiftinfo = true
                epgViewModel.fetchChannelTimeshiftInfo(channel.id)
            }

            top = getTopFrom(pair.first)
            // Rows whose top lies above the time bar's bottom edge are not drawn.
            if (top < epgRes.scrollY + epgRes.timeBarHeight) {
                continue
            }
            // Inner background rect, inset by the margins; a new Paint is created for it on each
            // row.
            measuringRect[epgRes.scrollX, top + epgRes.channelLayoutMargin, epgRes.scrollX + epgRes.channelLayoutWidth] = (top + epgRes.channelLayoutHeight - epgRes.channelLayoutMarginTop)
            canvas.drawRect(measuringRect, Paint().apply {
                color = epgRes.channelBackgroundColor
            })
            // Full row rect, used for the highlight, the number text and the icon bounds.
            measuringRect[epgRes.scrollX, top, epgRes.scrollX + epgRes.channelLayoutWidth] = top + epgRes.channelLayoutHeight
            if (pair.first == selectedChannelIndex) {
                if (epgRes.highlightChannelOnFocus) {
                    canvas.drawBitmap(epgRes.selectedChannelBackground, null, measuringRect, null)
                }
            }
            // Baseline = vertical centre + half the text size; for example top 100, height 60 and
            // size 20 give 100+30+10 = 140.
            canvas.drawText(channel.number.toChannelNumberString(true), (measuringRect.left + epgRes.channelLayoutPaddingLeft).toFloat(), (measuringRect.top + (measuringRect.bottom - measuringRect.top) / 2 + epgRes.timeBarTextSize / 2).toFloat(), paintChannelNumberText)
            epgChannelIconsCache.getIcon(channel)?.let { bitmap ->
                if (epgRes.dateSwitchEnabled) {
                    // With date switching on, the icon is confined to the left half so the name
                    // has room.
                    measuringRect[epgRes.scrollX, top, epgRes.scrollX + epgRes.channelLayoutWidth / 2] = top + epgRes.channelLayoutHeight
                }
                canvas.drawBitmap(bitmap, null, getDrawingRectForImage(measuringRect, bitmap), null)
            }
            if (epgRes.dateSwitchEnabled) {
                // The name area starts at width/2.3, so a 230 px column puts it 100 px from the
                // left; 8 px is reserved at the right.
                measuringRect[(epgRes.scrollX + epgRes.channelLayoutWidth / 2.3f).toInt(), top, epgRes.scrollX + epgRes.channelLayoutWidth] = top + epgRes.channelLayoutHeight
                val rectLimitWidth = (measuringRect.right - measuringRect.left - 8).toFloat();
                val fittingCharCount = paintChannelNumberText.breakText(channel.name, true, rectLimitWidth, null)
                var channelName = channel.name.substring(0, fittingCharCount);

                // Full names longer than 14 chars become 13 chars + "..". Cut names become 12
                // chars + ".." when the cut is 13 long, or else min(13, len-1) chars + "..", so a
                // 10-char cut keeps 9. Cuts of 2 chars or fewer are drawn unchanged.
                if (channelName.length == channel.name.length && channelName.length > 14) {
                    channelName = channelName.substring(0, 13) + ".."
                } else if (channelName.length < channel.name.length && channelName.length > 2) {
                    if (channelName.length == 13) {
                        channelName = channelName.substring(0, 12) + ".."
                    } else {
                        channelName = channelName.substring(0, minOf(13, channelName.length - 1)) + ".."
                    }
                }
                canvas.drawText(channelName, (measuringRect.left + epgRes.channelLayoutPaddingLeft).toFloat(), (measuringRect.top + (measuringRect.bottom - measuringRect.top) / 2 + epgRes.timeBarTextSize / 2).toFloat(), paintChannelNumberText)
            }
        }
    }
}
