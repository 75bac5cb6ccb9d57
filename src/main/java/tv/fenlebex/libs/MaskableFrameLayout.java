/*
 * Clips the drawn children to a mask drawable. It draws them into an offscreen layer, then
 * composites the mask over them with DST_IN, so a child pixel keeps its colour scaled by the
 * mask's alpha at that point. With no mask, or before the view has a size, children draw as in a
 * plain FrameLayout.
 */
package tv.fenlebex.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children show only where its mask drawable is opaque.
 */
public class MaskableFrameLayout extends FrameLayout {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mask;

    public MaskableFrameLayout(Context context) {
        super(context);
        init();
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // DST_IN keeps the destination, which is the children, only where the source, the mask,
        // has alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Clears the flag that marks this view as drawing nothing of its own.
        setWillNotDraw(false);
    }

    public void setMask(Drawable mask) {
        this.mask = mask;
        // Redraws at once so the new mask, or its removal, shows.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A zero-sized layer would be pointless, and with no mask there is nothing to clip.
        if (mask == null || getWidth() == 0 || getHeight() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // This layer isolates the children, so DST_IN later affects only them and not what lies
        // behind the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        // Restoring this layer composites the mask onto the children's layer through maskPaint's
        // DST_IN mode.
        int maskLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint);
        // Bounds are set on each draw so the mask follows size changes.
        mask.setBounds(0, 0, getWidth(), getHeight());
        mask.draw(canvas);
        // The mask layer must be restored first so it blends into the children's layer before that
        // layer goes to the canvas.
        canvas.restoreToCount(maskLayer);
        canvas.restoreToCount(layer);
    }
}
