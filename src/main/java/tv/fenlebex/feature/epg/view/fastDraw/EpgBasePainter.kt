/*
 * Supplies the shared drawing state for EPG painters: one background paint filled with the channel
 * layout colour, plus a drawing rect and a measuring rect that subclasses reuse on every draw. It
 * also converts a row position into a pixel top and fits a bitmap into a row rect while keeping
 * the bitmap's proportions.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect

open class EpgBasePainter(protected val epgRes: EpgRes) {
    protected val paintBackground: Paint
    protected val drawingRect: Rect
    protected val measuringRect: Rect
    /**
     * Rows stack below the time bar: for example, position 3 with a 60 px row pitch and a 40 px
     * time bar gives 3*60+40 = 220.
     */
    fun getTopFrom(position: Int): Int {
        return position * epgRes.channelHeightWithMargin + epgRes.timeBarHeight
    }

    /**
     * Edits the passed rect in place and returns that same object. The parental lock image is only
     * padded, while any other image also skips the channel number column.
     */
    fun getDrawingRectForImage(drawingRect: Rect, image: Bitmap): Rect {
        if (image == epgRes.parentalLockBitmap) {
            drawingRect.left += epgRes.channelLayoutPadding
        } else {
            drawingRect.left += epgRes.channelLayoutPadding + epgRes.channelNumberWidth
        }
        drawingRect.top += epgRes.channelLayoutPadding
        drawingRect.right -= epgRes.channelLayoutPadding
        drawingRect.bottom -= epgRes.channelLayoutPadding
        // shrink the rect so the image keeps its aspect ratio
        val bitmapRatio = image.height.toFloat() / image.width
        val rectWidth = drawingRect.right - drawingRect.left
        val rectHeight = drawingRect.bottom - drawingRect.top
        // Landscape: the vertical slack is split between top and bottom. For a 100x40 rect and a
        // 200x100 image (ratio 0.5), freeSpace = (40-50)/2 = -5, so the width narrows by 5 on each
        // side instead.
        if (image.width > image.height) {
            val freeSpace = (rectHeight - rectWidth * bitmapRatio).toInt() / 2
            if (freeSpace > 0) {
                drawingRect.top += freeSpace
                drawingRect.bottom -= freeSpace
            } else if (freeSpace < 0) {
                drawingRect.left -= freeSpace
                drawingRect.right += freeSpace
            }
        } else if (image.width <= image.height) {
            // Portrait or square: the width is narrowed to match the height. For a 100x40 rect and
            // a 50x100 image (ratio 2), freeSpace = (100-20)/2 = 40, which leaves a 20 px wide
            // rect.
            val freeSpace = (rectWidth - rectHeight / bitmapRatio).toInt() / 2
            drawingRect.left += freeSpace
            drawingRect.right -= freeSpace
        }
        return drawingRect
    }

    init {
        measuringRect = Rect()
        drawingRect = Rect()
        paintBackground = Paint(Paint.ANTI_ALIAS_FLAG)
        paintBackground.color = epgRes.channelLayoutBackground
    }
}
