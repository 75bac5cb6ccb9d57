/*
 * Builds a filled top-bar shape in the theme's "color-player" color: a flat top whose two sides
 * are S-curves rising from the bottom corners. onBoundsChange rebuilds the paint and path for each
 * bounds change, and draw paints nothing until then.
 */
package tv.fenlebex.video.views;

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

public class TopBarWaveDrawable extends Drawable
{
	private Paint wavePaint = null;
	private Path wavePath = null;

	private Context context = null;

	public TopBarWaveDrawable(Context context)
	{
		this.context = context;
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

		// The path is built from 0,0 to the bounds' right and bottom edges, so its curves start at
		// the bottom corners.
		int viewWidth = aBounds.right;
		int viewHeight = aBounds.bottom;

		if(context == null)
			return;

		wavePaint = new Paint();

		wavePaint.setAntiAlias(true);
		wavePaint.setColor(ThemeHelper.resolveColor("color-player"));

		int waveWidth = context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_wave_width);
		// The right curve starts here and ends at viewWidth, so both curves are waveWidth wide.
		// With width 600 and wave 40, the flat top runs from 40 to 560.
		int viewWidthMinWaveWidth = viewWidth - waveWidth;

		// this is where S-descend coordinates start off
		wavePath = new Path();

		// bottom left
		wavePath.moveTo(0f, viewHeight);

		// S-curve up to the top
		wavePath.cubicTo(0f + waveWidth * 0.65f, viewHeight, 0f + waveWidth * 0.35f, 0f, 0f + waveWidth, 0f);

		// top right
		wavePath.lineTo(viewWidthMinWaveWidth, 0f);

		// S-curve down to bottom right
		wavePath.cubicTo(viewWidthMinWaveWidth + waveWidth * 0.65f, 0f, viewWidthMinWaveWidth + waveWidth * 0.35f, viewHeight, viewWidthMinWaveWidth + waveWidth, viewHeight);

		// close
		wavePath.close();
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	/**
	 * Translucent, because the corners outside the curves stay unpainted.
	 */
	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
