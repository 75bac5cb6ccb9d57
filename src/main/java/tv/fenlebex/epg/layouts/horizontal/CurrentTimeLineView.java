/*
 * Draws the current-time marker over the horizontal EPG: a vertical line running from the bottom
 * of the timeline strip to the view's bottom edge, and a rounded bubble with a downward arrow that
 * holds a localized label. initResources reads every dimension and builds both paints once, and
 * onSizeChanged records the height the line reaches. updatePosition turns the minutes elapsed
 * today, the pixels per minute and the grid's scroll offset into an x position, rebuilds the
 * bubble shapes there and invalidates. onDraw only paints those cached shapes. The view starts
 * invisible, and updatePosition does nothing until a positive width comes through setMinuteWidth
 * and the view has been made visible.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ScrollPositions;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Draws a vertical line and a "now" bubble on top of the timeline to indicate the current time.
 * The x position of the line is recalculated from the current time and the scroll position.
 */
public class CurrentTimeLineView extends View {

    private Paint linePaint;
    private Paint textPaint;
    /**
     * Current x of the line in view coordinates; it is also the horizontal center of the bubble,
     * the arrow and the label.
     */
    private int lineX = 0;
    /**
     * Bottom end of the line, taken from onSizeChanged; it stays 0 until the first layout pass.
     */
    private int height = 0;
    /**
     * The y coordinate where the line starts; the bubble and its arrow are stacked upward from
     * here.
     */
    private int timelineHeight = 0;
    /**
     * Pixels per minute of the grid; while it is 0, updatePosition skips all work.
     */
    private int minuteWidth = 0;
    private String nowLabel = "NOW";

    private int bubbleWidth = 0;
    private int bubbleHeight = 0;
    private int bubbleArrowHeight = 0;
    private int bubbleArrowWidth = 0;
    private int bubbleBottomMargin = 0;
    private int bubbleRadius = 0;
    /**
     * Vertical offset used to center the label, derived in initResources from the glyph heights of
     * "0" and "o".
     */
    private float textBaseline = 0;

    /**
     * Reused on every update: updatePosition resets the path and sets the rect in place, so no
     * objects are allocated per frame.
     */
    private Path bubblePath = new Path();
    private RectF bubbleRect = new RectF();

    public CurrentTimeLineView(Context context) {
        super(context);
        initResources(context);
    }

    public CurrentTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CurrentTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    private void initResources(Context context) {

        Resources resources = context.getResources();

        timelineHeight = resources.getDimensionPixelSize(R.dimen.h_epg_timeline_height);
        bubbleWidth = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_width);
        bubbleHeight = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_height);
        bubbleArrowHeight = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_arrow_height);
        bubbleArrowWidth = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_arrow_width);
        bubbleBottomMargin = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_bottom_margin);
        bubbleRadius = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_round_rect_radius);

        linePaint = new Paint();
        linePaint.setColor(ThemeHelper.resolveColor("color-progress"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.h_epg_current_time_line_width));

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_xxs));
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // The localized text replaces the "NOW" default for the life of the view.
        nowLabel = LocalizationManager.getInstance().get(TextKey.BEETV_TIME_NOW, String.class);

        Rect textBounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, textBounds);
        int upperCaseCharHeight = textBounds.height();
        textPaint.getTextBounds("o", 0, 1, textBounds);
        int smallCaseCharHeight = textBounds.height();
        // The operands are ints, so the average truncates before it is stored: glyph heights of 10
        // and 7 give 17 / 2 = 8, so textBaseline is 8.0.
        textBaseline = (upperCaseCharHeight + smallCaseCharHeight) / 2;

        // Hidden until a caller shows it, because updatePosition only moves the line while the
        // view is VISIBLE.
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rect, arrow and line all use linePaint so they read as one shape; the white label is
        // drawn last so it sits on top of the bubble.
        canvas.drawRoundRect(bubbleRect, bubbleRadius, bubbleRadius, linePaint);
        canvas.drawPath(bubblePath, linePaint);
        canvas.drawLine(lineX, timelineHeight, lineX, height, linePaint);

        // Center the text vertically within the bubble
        canvas.drawText(nowLabel, lineX, timelineHeight - (bubbleHeight/2 + bubbleArrowHeight + bubbleBottomMargin - textBaseline / 2), textPaint);
    }

    /**
     * scrollX is the grid's horizontal scroll offset; subtracting it maps the time-based x into
     * on-screen x.
     */
    public void updatePosition(int scrollX) {

        if (minuteWidth > 0 && getVisibility() == View.VISIBLE) {

            // Minutes since the start of today. Integer division truncates to whole minutes, so the
            // line moves in one-minute steps. For example, 150000 ms gives 2, and with minuteWidth 5 and scrollX 0 that puts lineX
            // at 10.
            long minutes = (System.currentTimeMillis() - DateUtils3.today().getTime()) / 60000;
            lineX = ((int) minutes) * minuteWidth - scrollX;
            // The raw x is passed through ScrollPositions.clampPosition with this view before any
            // geometry is built from it.
            lineX = ScrollPositions.clampPosition(lineX, CurrentTimeLineView.this);

            bubblePath.reset();
            // The arrow is a triangle whose base lies at timelineHeight - (arrowHeight +
            // bottomMargin) and whose tip points down to timelineHeight - bottomMargin. With
            // timelineHeight 60, arrow height 6, margin 4, arrow width 10 and lineX 100, its
            // points are (95,50), (100,56) and (105,50).
            bubblePath.moveTo(lineX - bubbleArrowWidth / 2, timelineHeight - (bubbleArrowHeight + bubbleBottomMargin));
            bubblePath.lineTo(lineX, timelineHeight - bubbleBottomMargin);
            bubblePath.lineTo(lineX + bubbleArrowWidth/2, timelineHeight - (bubbleArrowHeight + bubbleBottomMargin));
            bubblePath.close();

            // The rect sits directly on the arrow's base and is centered on lineX; in the example
            // above it spans y from 50 - bubbleHeight to 50.
            bubbleRect.set(lineX - bubbleWidth / 2,
                    timelineHeight - (bubbleHeight + bubbleArrowHeight + bubbleBottomMargin),
                    lineX + bubbleWidth / 2,
                    timelineHeight - (bubbleArrowHeight + bubbleBottomMargin));

            invalidate();
        }
    }

    /**
     * Stores the width only; nothing is redrawn until the next call to updatePosition.
     */
    public void setMinuteWidth(int minuteWidth) {
        this.minuteWidth = minuteWidth;
    }
}
