package tv.fenlebex.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import tv.fenlebex.libs.MaskableFrameLayout;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.video.LiveInfoOverlayFragment;
import tv.fasternet.stb.R;

/**
 * Opaque black mask: a band along the top that steps down to a lower edge through one S-curve. The
 * lower part is on the left in LTR and on the right in RTL.
 */
public class BottomBarMaskDrawable extends Drawable
{
	private Paint maskPaint = null;
	private Path maskPath = null;

	private Context context = null;
	private MaskableFrameLayout maskLayout = null;

	public BottomBarMaskDrawable(Context context, MaskableFrameLayout maskLayout)
	{
		this.context = context;
		this.maskLayout = maskLayout;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if(maskPaint != null && maskPath != null)
		{
			canvas.drawPath(maskPath, maskPaint);
		}
	}

	@Override
	protected void onBoundsChange(Rect aBounds)
	{
		super.onBoundsChange(aBounds);

		if(context == null)
			return;

		Rect maskDimensions = new Rect();

		// With no mask layout the rect stays empty, so its top is 0 and the height is playIconBottom
		// itself.
		if(maskLayout !=  null)
			maskLayout.getGlobalVisibleRect(maskDimensions);

		int playIconStartX = LiveInfoOverlayFragment.getPlayIconStartX();
		int playIconBottom = LiveInfoOverlayFragment.getPlayIconBottom();
		int viewWidth = aBounds.right;
		// Height comes from playIconBottom minus the layout's on-screen top, not from the bounds.
		int viewHeight = playIconBottom - maskDimensions.top;

		maskPaint = new Paint();

		maskPaint.setAntiAlias(true);
		maskPaint.setColor(Color.BLACK);

		int topbarHeight = context.getResources().getDimensionPixelSize(R.dimen.cib_bottom_bar_height);

		int waveWidth = context.getResources().getDimensionPixelSize(R.dimen.cib_top_bar_wave_width);
		int bottombarPadding = context.getResources().getDimensionPixelSize(R.dimen.cib_bottom_bar_status_padding_bottom);

		// This is the lower edge of the mask, and the step sits topbarHeight above it. With
		// viewHeight 200, padding 10 and topbarHeight 60, the lower edge is at 190 and the step at
		// 130.
		int deviceTopBarOffset = viewHeight - bottombarPadding;

		// this is where S-descend coordinates start off
		maskPath = new Path();

		// top left
		maskPath.moveTo(0f, 0f);

		if (DeviceUtils.isRtl()) {
			// Mirror of the LTR branch. The step stops waveWidth short of viewWidth minus
			// (getOverlayWidth() - playIconStartX), and the curve lands waveWidth plus padding
			// to the right of that point.
			int fullWidthDist = viewWidth - (LiveInfoOverlayFragment.getOverlayWidth() - playIconStartX) - waveWidth;
			int fullHeightDist = deviceTopBarOffset - topbarHeight;

			int toWaveWidth = Math.min(viewWidth, fullWidthDist);
			int toWaveHeight = fullHeightDist;

			// bottom left
			maskPath.lineTo(0f, toWaveHeight);

			// bottom left -> a
			maskPath.lineTo(fullWidthDist, toWaveHeight);

			// a -> bottom right, s-descend
			maskPath.cubicTo(toWaveWidth + (waveWidth * 0.65f), toWaveHeight, toWaveWidth + (waveWidth * 0.35f), deviceTopBarOffset, toWaveWidth + waveWidth + bottombarPadding, deviceTopBarOffset);

			// bottom right
			maskPath.lineTo(viewWidth, deviceTopBarOffset);

			// top right
			maskPath.lineTo(viewWidth, 0f);
		} else {
			// The step ends waveWidth past playIconStartX, and the curve lands waveWidth plus
			// padding to the left of that end. With playIconStartX 300, waveWidth 40 and padding
			// 10, the step ends at 340 and the curve lands at 290.
			int fullWidthDist = playIconStartX + waveWidth;
			int fullHeightDist = deviceTopBarOffset - topbarHeight;

			int toWaveWidth = Math.min(viewWidth, fullWidthDist);
			int toWaveHeight = fullHeightDist;

			// top right
			maskPath.lineTo(viewWidth, 0f);

			// top right -> b
			maskPath.lineTo(viewWidth, toWaveHeight);

			// b -> bottom right
			maskPath.lineTo(fullWidthDist, toWaveHeight);

			// bottom right s-descend
			maskPath.cubicTo(toWaveWidth - (waveWidth * 0.65f), toWaveHeight, toWaveWidth - (waveWidth * 0.35f), deviceTopBarOffset, toWaveWidth - waveWidth - bottombarPadding, deviceTopBarOffset);

			// bottom left
			maskPath.lineTo(0f, deviceTopBarOffset);
		}

		// close
		maskPath.close();
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() { return PixelFormat.OPAQUE; }
}
