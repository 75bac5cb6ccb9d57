/*
 * Builds a filled bottom-bar shape in the theme's "color-player" color: a flat band with an
 * S-shaped curve at each end. onBoundsChange rebuilds the paint and path on every bounds change,
 * and draw paints nothing until that has happened. The shape can be flipped upside down, and
 * right-to-left layout inverts whether that flip is applied.
 */
package tv.fenlebex.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class BottomBarWaveDrawable extends Drawable
{
	private Paint wavePaint = null;
	private Path wavePath = null;

	private Context context = null;

	/**
	 * This is the requested vertical flip; under right-to-left layout onBoundsChange inverts it.
	 */
	private boolean mirrored;

	public BottomBarWaveDrawable(Context context, boolean mirrored)
	{
		this.context = context;
		this.mirrored = mirrored;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if(wavePaint != null && wavePath != null)
		{
			canvas.drawPath(wavePath, wavePaint);
		}
	}

	@Override
	protected void onBoundsChange(Rect aBounds)
	{
		super.onBoundsChange(aBounds);

		// The path is built from 0,0 out to the bounds' right and bottom edges.
		int viewWidth = aBounds.right;
		int viewHeight = aBounds.bottom;

		if(context == null)
			return;

		wavePaint = new Paint();

		wavePaint.setAntiAlias(true);
		wavePaint.setColor(ThemeHelper.resolveColor("color-player"));

		int waveWidth = context.getResources().getDimensionPixelSize(
				R.dimen.cib_top_bar_wave_width);

		// With a height of 60 and a padding of 10, the curves run between y 0 and y 50, and the
		// bottom 10 pixels are left unpainted.
		int waveHeight = viewHeight - context.getResources().getDimensionPixelSize(
				R.dimen.cib_bottom_bar_status_padding_bottom);

		// this is where S-descend coordinates start off
		wavePath = new Path();

		// bottom left
		wavePath.moveTo(0f, waveHeight);

		// S-curve up to the top
		wavePath.cubicTo(waveWidth * 0.65f, waveHeight, waveWidth * 0.35f, 0f, waveWidth, 0f);

		// top right
		wavePath.lineTo(viewWidth, 0f);

		// S-curve down to bottom right
		wavePath.cubicTo(viewWidth - waveWidth * 0.65f, 0f, viewWidth - waveWidth * 0.35f, waveHeight, viewWidth - waveWidth, waveHeight);

		// close
		wavePath.close();

		// With mirrored false, an RTL layout gets the flip; with mirrored true, an RTL layout
		// draws the shape unflipped.
		boolean flip = mirrored;
		if (DeviceUtils.isRtl()) {
			flip = !mirrored;
		}

		if (flip) {
			Matrix matrix = new Matrix();
			RectF rectF = new RectF();
			wavePath.computeBounds(rectF, true);
			// Scaling y by -1 around the path's own center turns it upside down in place, so it
			// keeps the same vertical extent.
			matrix.setScale(1, -1, rectF.centerX(), rectF.centerY());
			wavePath.transform(matrix);
		}
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	/**
	 * Translucent, because the areas outside the curves are left unpainted.
	 */
	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
