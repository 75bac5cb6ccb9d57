/*
 * Draws a text view's normal content, then outlines the whole view with a rounded rectangle
 * stroked in the text's default color. Each constructor calls initPaint, so the outline paint
 * exists before the first onDraw.
 */
package tv.fenlebex.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class BadgeTextView extends AppCompatTextView {

	private Paint paint;

	/**
	 * The radius is in raw pixels, is shared by all instances and is not scaled for screen
	 * density.
	 */
	private static int cornerRadius = 5;

	public BadgeTextView(Context context) {
		super(context);
		initPaint();
	}

	public BadgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public BadgeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		// The color is read once, at construction, so a text color set later does not change the
		// outline.
		paint.setColor(getTextColors().getDefaultColor());
		paint.setStrokeWidth(getPaint().getStrokeWidth());
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	RectF bounds = new RectF();
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The rectangle covers the full view size, including padding, and is reused on every draw.
		bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
	}

}
