/*
 * Builds a filled top-bar shape in the theme's "color-player" color. The shape is a band
 * cib_top_bar_line_height tall across the full width, plus a centered tab that hangs down to the
 * bottom of the bounds between two S-curves. onBoundsChange rebuilds the paint and path on each
 * bounds change, and draw does nothing before that.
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

public class TopBarLineDrawable extends Drawable
{
	private Paint linePaint = null;
	private Path linePath = null;

	private Context context = null;

	public TopBarLineDrawable(Context context)
	{
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if(linePaint != null && linePath != null)
		{
			canvas.drawPath(linePath, linePaint);
		}
	}

	@Override
	protected void onBoundsChange(Rect aBounds)
	{
		super.onBoundsChange(aBounds);

		int viewWidth = aBounds.right;
		int viewHeight = aBounds.bottom;

		if(context == null)
			return;

		linePaint = new Paint();

		linePaint.setAntiAlias(true);
		linePaint.setColor(ThemeHelper.resolveColor("color-player"));

		int waveWidth = context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_wave_width);

		// This works out to center + contentWidth/2 + waveWidth. With width 1000, content 400 and
		// wave 40, that is 500 + 220 + 20 = 740, and the right curve descends from 740 to 700.
		float fromWaveWidth = viewWidth / 2f;
		fromWaveWidth += (context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_content_width) + waveWidth) / 2f;
		fromWaveWidth += waveWidth / 2f;

		// With the same numbers, 500 - 220 + 20 = 300. The flat bottom runs from 700 to 300,
		// exactly the content width, and the left curve rises from 300 to 260.
		float toWaveWidth = viewWidth / 2f;
		toWaveWidth -= (context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_content_width) + waveWidth) / 2f;
		toWaveWidth += waveWidth / 2f;

		int lineHeight  = context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_line_height);

		// this is where S-descend coordinates start off
		linePath = new Path();

		// top left
		linePath.moveTo(0f, 0f);

		// top right
		linePath.lineTo(viewWidth, 0f);

		// bottom right
		linePath.lineTo(viewWidth, lineHeight);

		// a
		linePath.lineTo(fromWaveWidth, lineHeight);

		// The first control point uses y 0 rather than lineHeight, so the curve leaves the band
		// heading upward before it turns down to the bottom edge.
		linePath.cubicTo(fromWaveWidth - (waveWidth * 0.65f), 0, fromWaveWidth - (waveWidth * 0.35f), viewHeight, fromWaveWidth - waveWidth, viewHeight);

		// b
		linePath.lineTo(toWaveWidth, viewHeight);

		// S-curve back up to the line
		linePath.cubicTo(toWaveWidth - (waveWidth * 0.65f), viewHeight, toWaveWidth - (waveWidth * 0.35f), 0f, toWaveWidth - waveWidth, lineHeight);

		// back to top left
		linePath.lineTo(0f, lineHeight);

		// close
		linePath.close();
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	/**
	 * Translucent, because everything outside the band and the tab stays unpainted.
	 */
	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
