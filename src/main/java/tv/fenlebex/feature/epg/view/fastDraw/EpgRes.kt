/*
 * Holds the colors, sizes, fonts, icons, bitmaps and layout flags that the EPG grid drawing reads,
 * all resolved from resources when an EpgRes is built, and maps between horizontal pixel positions
 * and epoch milliseconds on the time axis. Construction runs the property initializers in order,
 * then the init block replaces several defaults and anchors the time axis through
 * resetTimeBoundaries. Callers then push scroll position and view size with setViewBounds and call
 * resetTimeBoundaries as the view scrolls, so timeLowerBoundary and timeUpperBoundary follow the
 * visible range. getTimeFrom and getXFrom share timeOffset and millisPerPixel, so changing either
 * shifts both directions of the mapping.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import java.text.SimpleDateFormat
import org.joda.time.LocalDateTime
import org.joda.time.LocalDate
import tv.fenlebex.feature.epg.R
import tv.fenlebex.feature.epg.theme.Constants
import tv.fenlebex.feature.epg.theme.DrawableIcons
import tv.fenlebex.library.managers.image.ThemeFontKey
import tv.fenlebex.library.managers.image.ThemeManager
import tv.fenlebex.library.managers.localization.impl.LocalizationManager

/**
 * EPG-related resources to be used by the EPG drawing mechanism.
 */
@Suppress("MemberVisibilityCanBePrivate")
class EpgRes(context: Context, screenWidthInPixels: Int) {

    /**
     * These and the other vars below without initializers must be assigned in the init block;
     * channelLayoutMargin has to be set before the top and bottom margins that copy it.
     */
    var channelLayoutMargin: Int
    var channelLayoutMarginTop: Int
    var programLayoutMarginTop: Int
    var programLayoutMarginBottom: Int

    /**
     * The init block sets this and highlightProgramOnFocus to false, so a new instance starts with
     * both off despite these defaults.
     */
    var drawTimeBarArrows: Boolean = true
    var dateSwitchEnabled: Boolean

    var channelBackgroundColor: Int =
        context.getColor(R.color.transparent)

    var highlightProgramOnFocus = true
    var highlightChannelOnFocus: Boolean
    var drawChannelName: Boolean
    var programTextMargin: Int
    var drawProgramStartTime: Boolean

    /**
     * Each navigation indicator comes as a plain and a selected variant, loaded once here and held
     * for the object's lifetime.
     */
    val iconTimeshift = DrawableIcons.getDrawable(R.drawable.epg_capability_timeshift, false)
    val iconTimeshiftDark =
        DrawableIcons.getDrawable(R.drawable.epg_capability_timeshift_dark, false)
    val indicatorDateLeft =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_date_left, false)
    val indicatorDateLeftSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_date_left_selected, false)
    val indicatorDateRight =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_date_right, false)
    val indicatorDateRightSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_date_right_selected, false)
    val indicatorUp = DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_up, false)
    val indicatorUpSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_up_selected, false)
    val indicatorDown = DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_down, false)
    val indicatorDownSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_down_selected, false)
    val indicatorLeft = DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_left, false)
    val indicatorLeftSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_left_selected, false)
    val indicatorRight =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_right, false)
    val indicatorRightSelected =
        DrawableIcons.getDrawable(R.drawable.epg_navigation_indicator_right_selected, false)

    var drawProgramTimeBarLine: Boolean
    var startingChannelIndex: Int
    /**
     * Alphas use the 0 to 255 range of an Android color channel; the init block sets 127, 96 and
     * 32.
     */
    var gradientShadowAlpha: Int = 255
    var shadowOverPastProgramsAlpha: Int
    var timeBarLineAlpha: Int
    var channelLayoutMarginBottom: Int

    var typeface: Typeface = Typeface.DEFAULT
        private set
    var typefaceBold: Typeface = Typeface.DEFAULT_BOLD
        private set

    /**
     * Nothing in this class assigns it after the initializer, and channelHeightWithMargin,
     * millisPerPixel and getXFrom all read it.
     */
    var gradientShadowWidth: Int = 1
        private set
    val channelLayoutPadding: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_channel_layout_padding)
    val channelLayoutPaddingLeft: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_channel_layout_padding_left)
    val channelLayoutHeight: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_channel_layout_height)

    // a quarter of the screen width, in dp
    var channelLayoutWidth: Int = (screenWidthInPixels / (4 * (context.resources.displayMetrics.densityDpi
        .toFloat() / DisplayMetrics.DENSITY_DEFAULT))).toInt()
        private set
    val channelNumberWidth: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_channel_number_width)

    var channelLayoutBackground: Int = context.getColor(R.color.transparent)
    var timeBarBackground: Int = context.getColor(R.color.transparent)

    /**
     * Computed once at construction from the current gradientShadowWidth, so it is
     * channelLayoutHeight + 1 with the shown values.
     */
    val channelHeightWithMargin: Int = channelLayoutHeight + gradientShadowWidth
    val channelsPerPage = 6
    val programLayoutBackgroundGradientLeft: Int =
        context.getColor(R.color.epg_program_background_gradient_left)
    val programLayoutBackgroundGradientRight: Int =
        context.getColor(R.color.epg_program_background_gradient_right)
    val programLayoutBackgroundRecordable: Int =
        context.getColor(R.color.epg_recordable_program)
    val programLayoutBackgroundPast: Int = context.getColor(R.color.epg_past_event)
    val programLayoutBackgroundFuture: Int = context.getColor(R.color.epg_future_event)
    val programLayoutBackgroundCurrent: Int = context.getColor(R.color.epg_current_event)

    var programLayoutBackgroundSelectedColor: Int = context.getColor(R.color.white)

    val programLayoutSelectedTextColor: Int = context.getColor(R.color.black)
    val programLayoutTextColor: Int = context.getColor(R.color.basic_text_color)
    val programLayoutTextSize: Int = context.resources.getDimensionPixelSize(R.dimen.font_size_xl)

    val timeBarLineWidth: Int = context.resources.getDimensionPixelSize(R.dimen.epg_time_bar_line_width)
    var timeBarLineColor: Int = context.getColor(R.color.product_main_color)
    val timeBarHourSeparatorColor: Int = context.getColor(R.color.epg_time_bar_hour_separator_color)
    val timeBarHourIndicatorColor: Int = context.getColor(R.color.epg_time_bar_hour_indicator_color)
    val timeBarHeight: Int = context.resources.getDimensionPixelSize(R.dimen.epg_time_bar_height)
    val timeBarTextSize: Int = context.resources.getDimensionPixelSize(R.dimen.epg_time_bar_text)
    val timeBarNowLabelTextSize: Float = context.resources
        .getDimensionPixelSize(R.dimen.epg_now_label_text_size).toFloat()
    var timeBarNowLabelText = context.getString(R.string.epg_now_label)
    val emptyMessageTextSize: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_empty_message_text)

    val noContentInCategoryText =
        context.getString(R.string.no_content_in_category)

    /**
     * Decoded with BitmapFactory into Bitmaps, not Drawables, so they can be drawn straight onto a
     * canvas.
     */
    val parentalLockBitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_locked)
    val selectedParentalLockBitmap = BitmapFactory.decodeResource(
        context.resources, R.drawable.ic_locked_black
    )
    val selectedChannelBackground =
        BitmapFactory.decodeResource(context.resources, R.drawable.selection)

    /**
     * Spreads four hours over the width left after the channel column and shadow.
     * channelLayoutWidth divides the screen width by four times densityDpi / 160, so 1920 px at
     * 320 dpi gives 240, and this is 14,400,000 / (1920 − 240 − 1) = 14,400,000 / 1679, truncated
     * in Int arithmetic to 8576 before toLong. A zero divisor throws ArithmeticException.
     */
    val millisPerPixel: Long =
        (HOURS_IN_VIEWPORT_MILLIS / (screenWidthInPixels - channelLayoutWidth - gradientShadowWidth)).toLong()

    /**
     * timeOffset is the epoch millisecond at x = 0 on the time axis; the boundaries are the times
     * at the start and end positions last given to resetTimeBoundaries.
     */
    var timeOffset: Long = 0
    var timeLowerBoundary: Long = 0
    var timeUpperBoundary: Long = 0

    /**
     * Filled by setViewBounds; all are still zero while the init block runs.
     */
    var scrollX: Int = 0
    var scrollY: Int = 0
    var width: Int = 0
    var height: Int = 0

    var selectedProgramMagnification: Float =
        context.resources.getDimension(R.dimen.epg_selected_program_magnification)
    var selectedProgramMagnificationInPixels: Int =
        context.resources.getDimensionPixelSize(R.dimen.epg_selected_program_magnification)

    /**
     * Being the last initializing member, this block runs after every property initializer above,
     * so millisPerPixel is already set when resetTimeBoundaries is called.
     */
    init {
        drawTimeBarArrows = false
        dateSwitchEnabled = true
        channelBackgroundColor = context.getColor(R.color.velvet_blue)
        // A raw pixel count, not a dimension resource, so it is not scaled by screen density.
        channelLayoutMargin = 6
        channelLayoutMarginTop = channelLayoutMargin
        channelLayoutBackground = context.getColor(R.color.channel_layout_background)
        selectedProgramMagnification = 0f

        highlightProgramOnFocus = false
        highlightChannelOnFocus = true
        programLayoutBackgroundSelectedColor =
            context.getColor(R.color.selected_program_background_color_focused)
        drawChannelName = true

        programTextMargin = 2
        programLayoutMarginTop = channelLayoutMargin
        // Copies channelLayoutMarginTop, which already holds channelLayoutMargin, so it also ends
        // up 6.
        programLayoutMarginBottom = channelLayoutMarginTop
        drawProgramStartTime = true

        timeBarBackground = context.getColor(R.color.epg_timebar_background)
        drawProgramTimeBarLine = true
        startingChannelIndex = 1
        timeBarNowLabelText = ""
        timeBarLineColor = context.getColor(R.color.epg_time_line_color)

        gradientShadowAlpha = 127
        shadowOverPastProgramsAlpha = 96
        timeBarLineAlpha = 32
        channelLayoutMarginBottom = 96

        typeface =
            Typeface.createFromAsset(context.assets, ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR))
        typefaceBold =
            Typeface.createFromAsset(context.assets, ThemeManager.getInstance().getFontPath(ThemeFontKey.BOLD))

        // scrollX and width are still 0 here, so both boundaries equal the new timeOffset until a
        // later call passes real values.
        resetTimeBoundaries(scrollX, width, true)
    }

    fun setSelectedProgramHighlightColor(color: Int) {
        programLayoutBackgroundSelectedColor = color
    }

    @Suppress("SameParameterValue")
    fun setViewBounds(aScrollX: Int, aScrollY: Int, aWidth: Int, aHeight: Int) {
        scrollX = aScrollX
        scrollY = aScrollY
        width = aWidth
        height = aHeight
    }

    /**
     * With reCalculateTimeOffset left at its false default only the boundaries move and the anchor
     * stays put, so scrolling never shifts where a given time lands; true re-anchors to the
     * current time.
     */
    fun resetTimeBoundaries(
        start: Int, end: Int,
        reCalculateTimeOffset: Boolean = false
    ) {
        if (reCalculateTimeOffset) {
            // the time axis starts one day before now
            val todayStart = LocalDateTime.now().toDateTime().minusMillis(DAYS_BACK_MILLIS)
            // toDateTime() uses the default time zone, giving local now minus 24 hours as epoch
            // millis.
            timeOffset = todayStart.millis
        }
        timeLowerBoundary = getTimeFrom(start)
        timeUpperBoundary = getTimeFrom(end)
    }

    /**
     * Linear map from x to epoch millis: x = 1679 at 8576 ms per pixel gives timeOffset +
     * 14,399,104. No channel column width is subtracted here, while getXFrom adds
     * channelLayoutWidth + gradientShadowWidth.
     */
    fun getTimeFrom(x: Int): Long {
        return (x * millisPerPixel) + timeOffset
    }

    /**
     * Integer division truncates. With 8576 ms per pixel, timeOffset + 14,400,000 ms gives 1679 +
     * 240 + 1 = 1920.
     */
    fun getXFrom(time: Long): Int {
        // Division truncates toward zero, so a time up to one pixel before timeOffset also maps to
        // channelLayoutWidth + gradientShadowWidth: timeOffset − 5000 gives 0 + 241 = 241.
        return (((time - timeOffset) / millisPerPixel).toInt()) +
                channelLayoutWidth + gradientShadowWidth
    }

    /**
     * Turns any Drawable into a Bitmap that drawing code can blit directly.
     */
    fun getBitmap(drawable: Drawable): Bitmap {
        val canvas: Canvas

        val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            // no intrinsic size, draw into a single pixel
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else drawable.intrinsicWidth.let { width ->
            drawable.intrinsicHeight.let { height ->
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
        }
        // A BitmapDrawable holding a bitmap returns that bitmap, so the one allocated above is not
        // drawn into on this path.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        canvas = Canvas(bitmap)
        // Bounds cover the whole bitmap, so the drawable is drawn at full intrinsic size or
        // squeezed into 1×1 when it has none.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    companion object {
        /**
         * Builds a label such as "MON 5 JAN" for an English locale: the first three letters of the
         * full weekday name, the unpadded day of month and Joda's abbreviated month name, with the
         * weekday and month uppercased. The locale comes from LocalizationManager, while
         * toUpperCase() uses the default locale.
         */
        fun getEpgDayName(dateMillis: Long): String {
            val localizationManager = LocalizationManager.getInstance()
            val locale = localizationManager.locale
            val dayInLocal = SimpleDateFormat(
                "EEEE",
                locale
            ).format(dateMillis)

            // LocalDate(dateMillis) reads the instant in the default time zone.
            val date = LocalDate(dateMillis)
            val today = LocalDate.now()
            val yesterday = LocalDate.now().minusDays(1)
            val tomorrow = LocalDate.now().plusDays(1)

            return dayInLocal.toUpperCase().substring(0, 3) + " " + (date.dayOfMonth) + " " + (date.toString("MMM", locale).toUpperCase())
        }

        /**
         * 24-hour "HH:mm" of the given epoch milliseconds, as the time bar labels are drawn.
         */
        fun formatTime(timeMillis: Long): String = Constants.sdfTime.format(timeMillis)

        /**
         * 24 hours in milliseconds; it fits in Int, which minusMillis takes.
         */
        const val DAYS_BACK_MILLIS = 86400000
        /**
         * 14,400,000 ms, computed in Int arithmetic.
         */
        const val HOURS_IN_VIEWPORT_MILLIS = 4 * 3600 * 1000
    }
}
