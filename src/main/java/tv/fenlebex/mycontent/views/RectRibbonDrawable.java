/*
 * Fills the whole bounds with the "color-meta-ribbon" theme colour. The path and paint are built
 * in onBoundsChange, so draw does nothing until then or while context is null. getPadding reports
 * fixed content insets: the _right dimension on both sides horizontally and another dimension for
 * top and bottom, the same in every layout direction.
 */
package tv.fenlebex.mycontent.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class RectRibbonDrawable extends Drawable {

    private Paint paint = null;
    private Path path = null;

    private Context context;

    public RectRibbonDrawable(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint != null && path != null)
            canvas.drawPath(this.path, this.paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // As in the other ribbons, the rectangle runs from (0,0) to right and bottom, so with
        // bounds (0,0,80,30) it covers 80×30.
        int width = bounds.right;
        int height = bounds.bottom;

        if (context == null)
            return;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ThemeHelper.resolveColor("color-meta-ribbon"));

        path = new Path();
        path.moveTo(0, 0);
        // addRect adds its own closed contour from the origin, so the moveTo before it and the
        // close after it do not change the filled area.
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // getPadding dereferences context, unlike onBoundsChange, which guards against null.
        padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
        padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);

        padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        return true;
    }
}
