/*
 * Fills the bounds in "color-meta-ribbon" with one vertical edge replaced by a cubic curve
 * waveWidth pixels wide, read from a dimension resource. LTR unmirrored and RTL mirrored put the
 * wave on the left, and the other two cases put it on the right. The path is rebuilt in
 * onBoundsChange and drawn only once it exists. getPadding always puts the _left dimension on the
 * wave's side and _right on the flat side, so the insets follow the wave.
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

public class WaveRibbonDrawable extends Drawable {

    private Paint paint = null;
    private Path path = null;

    private Context context;
    private boolean mirrored = false;

    public WaveRibbonDrawable(Context context) {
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

        int width = bounds.right;
        int height = bounds.bottom;
        // These fractions set the curve's control points. The first sits 0.65·waveWidth in along
        // the top and the second 0.35·waveWidth in along the bottom, which gives an S-shaped
        // slope.
        final double waveHeight = 0.65, waveDepth = 1.0 - waveHeight;

        if (context == null)
            return;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ThemeHelper.resolveColor("color-meta-ribbon"));
        // The wave width is re-read from resources on every bounds change, together with the
        // colour.
        int waveWidth = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_wave_width);


        path = new Path();
        path.moveTo(0, 0);

        // The direction choice mirrors the one in getPadding, so the wider _left inset lands on
        // the curved edge.
        if (DeviceUtils.isRtl()) {
            if (mirrored) {
                addLeftWave(path, width, height, waveWidth, (float) waveHeight, (float) waveDepth);
            } else {
                addRightWave(path, width, height, waveWidth, (float) waveHeight, (float) waveDepth);
            }
        } else {
            if (mirrored) {
                addRightWave(path, width, height, waveWidth, (float) waveHeight, (float) waveDepth);
            } else {
                addLeftWave(path, width, height, waveWidth, (float) waveHeight, (float) waveDepth);
            }
        }
        path.close();
    }

    // WAVE RTL: wave on the right edge
    private void addRightWave(Path path,
                              int width,
                              int height,
                              int waveWidth,
                              float waveHeight,
                              float waveDepth) {
        // Worked case with width 200 and waveWidth 20: the path runs (0,0) → (200,0), then curves
        // with controls (187,0) and (193,h) to (180,h), then goes to (0,h), and close returns up
        // the left edge. The bottom-right corner is cut away.
        path.lineTo(width, 0);
        path.cubicTo(width - (waveWidth * waveHeight),
                0,
                width - (waveWidth * waveDepth),
                height,
                width - waveWidth,
                height);
        path.lineTo(0, height);

    }

    // WAVE LTR: wave on the left edge
    private void addLeftWave(Path path, int width, int height, int waveWidth, float waveHeight, float waveDepth) {
        // Worked case with waveWidth 20: the path curves from (0,0) with controls (13,0) and (7,h)
        // to (20,h), then runs to (w,h) and (w,0), and close returns along the top. The
        // bottom-left corner is cut away.
        path.cubicTo(waveWidth * waveHeight,
                0,
                waveWidth * waveDepth,
                height,
                waveWidth,
                height);
        path.lineTo(width, height);
        path.lineTo(width, 0);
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
        // In every branch the _left dimension sits on the wave side: left when the wave is on the
        // left, right when it is on the right.
        if (DeviceUtils.isRtl()) {
            if (mirrored) {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            } else {

                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
        } else {
            if (mirrored) {
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            } else {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);

            }
        }

        // Top and bottom share one dimension whatever the direction or mirroring.
        padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        return true;
    }
}
