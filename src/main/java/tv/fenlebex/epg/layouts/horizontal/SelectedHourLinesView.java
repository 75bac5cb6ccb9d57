/*
 * Draws two vertical lines at the left and right edges of the selected hour's slot, so the slot
 * stays marked over the guide area. setSelectedHour shows or hides the view, and setMinuteWidth
 * gives the slot size. Each updateOffset call with the shared scroll offset moves the lines and
 * redraws them.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ScrollPositions;
import tv.fasternet.stb.R;

public class SelectedHourLinesView extends View {

    private int leftX = 0;
    private int rightX = 0;
    /**
     * Taken from onSizeChanged, so lines have zero length before the first layout.
     */
    private int height = 0;
    private Integer selectedHour = null;
    private Paint linePaint;
    private int minuteWidth = 0;

    public SelectedHourLinesView(Context context) {
        super(context);
        init(context);
    }

    public SelectedHourLinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectedHourLinesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The line thickness comes from the divider dimension, so these lines match the guide's
        // other dividers.
        int size = context.getResources().getDimensionPixelSize(R.dimen.h_epg_divider_size);

        linePaint = new Paint();
        linePaint.setColor(ThemeHelper.resolveColor("color-epg-timeframe-border-light"));
        linePaint.setStrokeWidth(size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(leftX, 0, leftX, height, linePaint);
        canvas.drawLine(rightX, 0, rightX, height, linePaint);
    }

    /**
     * Only changes visibility and stores the hour. The lines do not move until the next
     * updateOffset.
     */
    public void setSelectedHour(Integer selectedHour) {
        if (selectedHour == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        this.selectedHour = selectedHour;
    }

    public void updateOffset(int offset) {
        // With no hour selected or no width set, the previous positions are kept and nothing is
        // redrawn.
        if (selectedHour != null && minuteWidth > 0) {
            int hour = selectedHour.intValue();
            // Example: with minuteWidth 4, hour 10 and offset 2020, leftX is 2400 - 2020 = 380 and
            // rightX is 620, before ScrollPositions.toViewX turns them into this view's x
            // coordinates.
            leftX = (hour * minuteWidth * 60) - offset;
            rightX = leftX + (minuteWidth * 60);

            leftX = ScrollPositions.toViewX(leftX, this);
            rightX = ScrollPositions.toViewX(rightX, this);
            invalidate();
        }
    }

    public void setMinuteWidth(int width) {
        minuteWidth = width;
    }
}
