/*
 * Paint and path are created in onBoundsChange, and draw paints nothing until bounds have been set
 * with a non-null context. DeviceUtils.isRtl() and the mirrored flag pick the triangle: LTR
 * unmirrored or RTL mirrored gives the top-right half, and the other two cases give the
 * bottom-left half. getPadding reports content insets from dimension resources for the host view's
 * layout.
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

import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Fills a corner triangle of its bounds in the "color-progress" theme colour. Which triangle
 * depends on layout direction and on mirrored.
 */
public class CornerRibbonDrawable extends Drawable {

    /**
     * Both stay null until the first bounds change with a context, and draw checks for that.
     */
    private Paint paint = null;
    private Path path = null;

    private Context context;
    private boolean mirrored = false;

    public CornerRibbonDrawable(Context context) {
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

        // Size is taken from right and bottom while the path starts at (0,0). The triangle
        // therefore spans from the canvas origin to the bounds' far corner; bounds (0,0,120,40)
        // give a 120×40 triangle.
        int width = bounds.right;
        int height = bounds.bottom;

        // With no context, paint and path keep their earlier values, which are null on the first
        // call, so nothing is drawn.
        if (context == null)
            return;

        paint = new Paint();
        paint.setAntiAlias(true);
        // The theme colour is read only here, so a theme change shows up only after the next
        // bounds change.
        paint.setColor(ThemeHelper.resolveColor("color-progress"));

        path = new Path();
        // Each helper traces a triangle from (0,0); close returns along the diagonal to it.
        path.moveTo(0, 0);

        // Worked case, LTR and unmirrored: (0,0) → (w,0) → (w,h), and close returns along the
        // diagonal, filling the top-right half.
        if (DeviceUtils.isRtl()) {
            if (mirrored) {
                addTopTriangle(path, width, height);
            } else {
                addBottomTriangle(path, width, height);
            }
        } else {
            if (mirrored) {
                addBottomTriangle(path, width, height);
            } else {
                addTopTriangle(path, width, height);
            }
        }
        path.close();
    }

    /**
     * Goes down the left edge and along the bottom: the triangle below the diagonal.
     */
    private void addBottomTriangle(Path path, int width, int height) {
        path.lineTo(0, height);
        path.lineTo(width, height);
    }

    /**
     * Goes along the top edge and down the right edge: the triangle above the diagonal.
     */
    private void addTopTriangle(Path path, int width, int height) {
        path.lineTo(width, 0);
        path.lineTo(width, height);
    }

    /**
     * Alpha and colour-filter requests are ignored, so the fill colour comes only from the theme.
     */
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
        // All four branches write the same _right dimension to both left and right, so the
        // horizontal insets come out the same in every direction. Returning true tells the caller
        // that padding was set.
        if (DeviceUtils.isRtl()) {
            if (mirrored) {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            } else {

                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
        } else {
            if (mirrored) {
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            } else {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);

            }
        }

        // Vertical insets use a separate dimension and do not depend on direction.
        padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        return true;
    }
}
