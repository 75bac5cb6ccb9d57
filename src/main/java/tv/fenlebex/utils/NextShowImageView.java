/*
 * Draws the next-show image as a slanted card: the image, darkened by a translucent theme colour,
 * is clipped to a trapezoid mask. The mask is one static bitmap shared by every instance, built
 * under maskLock by the first size change that finds it null and kept until resetMask() clears it.
 * Each view also owns an offscreen bitmap, sized in onSizeChanged(...), that onDraw(...) composes
 * into before copying it to the screen.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class NextShowImageView extends View {

    /**
     * Built at the size of the view that creates it; later views of another size reuse it as it
     * is.
     */
    private static Bitmap mask = null;

    private static final Object maskLock = new Object();

    private BitmapDrawable nextShowBitmap = null;

    /**
     * Set together with nextShowBitmap, so setNextShowBitmap(null) still counts as content and
     * draws the darkened shape without an image.
     */
    private boolean hasBitmap = false;

    private Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint maskPaint;

    private RectF bounds;

    private Bitmap offscreenBitmap;

    private Canvas offscreenCanvas;

    public NextShowImageView(Context context) {
        super(context);
        initPaints();
    }

    public NextShowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public NextShowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Init paints
     */
    private void initPaints() {
        blackPaint.setColor(Color.BLACK);
        backgroundPaint.setColor(ThemeHelper.resolveColor("color-background-transparent-dark"));
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setFilterBitmap(false);
        // DST_IN keeps the pixels already drawn only where the mask is opaque, so drawing the mask
        // last cuts the composed picture to the trapezoid.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Set next show bitmap
     * 
     * @param bitmap next show bitmap
     */
    public void setNextShowBitmap(BitmapDrawable bitmap) {
        nextShowBitmap = bitmap;
        hasBitmap = true;
        invalidate();
    }

    /**
     * Test if an instance of this class has next show bitmap or flag that there will be a bitmap
     * 
     * @returns true if there is content
     */
    public boolean hasContent() {
        return (nextShowBitmap != null || hasBitmap);
    }

    /**
     * Clear next show bitmap reference by setting it to null
     */
    public void clearNextShowBitmap() {
        nextShowBitmap = null;
        hasBitmap = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (oldw != w || oldh != h) {
            synchronized (maskLock) {

                // For a 200 by 100 view in left-to-right layout the path runs (0,100), (200,100),
                // (200,0), (50,0) and back, so the left edge slants inwards by a quarter of the
                // width; in RTL the slant moves to the right edge.
                if (mask == null) {

                    // Create mask path
                    Path path = new Path();
                    // DeviceUtils.isRtl() throws if the activity has not set the layout direction
                    // yet.
                    if (DeviceUtils.isRtl()) {
                        path.moveTo(w, h);
                        path.lineTo(0, h);
                        path.lineTo(0, 0);
                        path.lineTo(w - 0.25f * w, 0);
                        path.lineTo(w, h);
                    }
                    else {
                        path.moveTo(0, h);
                        path.lineTo(w, h);
                        path.lineTo(w, 0);
                        path.lineTo(0.25f * w, 0);
                        path.lineTo(0, h);
                    }

                    mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(mask);
                    canvas.drawPath(path, blackPaint);
                }
            }
            // The offscreen bitmap is replaced only when the size really changes, and the old one
            // is recycled first.
            if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
                offscreenBitmap.recycle();
            }
            offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(offscreenBitmap);
        }

        // The image is drawn a quarter wider than the view: for w = 200 the bounds span 0 to 250,
        // so the rightmost 50 pixels of the scaled image fall outside the view.
        bounds = new RectF(0, 0, (float)(w + 0.25 * w), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasContent()) {
            if (offscreenCanvas != null && bounds != null) {
                if (mask == null) {
                    // Rebuild the shared mask at the current size after resetMask() cleared it.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                }
                // Composing offscreen lets the DST_IN mask cut only this view's pixels. The order
                // matters: black base, image, translucent overlay, then the mask.
                offscreenCanvas.drawPaint(blackPaint);
                if (nextShowBitmap != null) {
                    offscreenCanvas.drawBitmap(nextShowBitmap.getBitmap(), null, bounds, null);
                }
                offscreenCanvas.drawPaint(backgroundPaint);
                offscreenCanvas.drawBitmap(mask, 0, 0, maskPaint);
                canvas.drawBitmap(offscreenBitmap, 0, 0, null);
            }
        }
    }

    /**
     * The mask is rebuilt by the next view that changes size or draws with content.
     */
    public static void resetMask() {
        mask = null;
    }
}
