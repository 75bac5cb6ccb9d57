/*
 * Makes a copy of a bitmap with a rectangular area erased to transparent pixels, leaving the
 * source untouched.
 */
package tv.fenlebex.library.messages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapUtils {

    public static Bitmap clearRegion(Bitmap src, float left, float top, float right, float bottom) {
        Bitmap returnBitmap = createBitmap(src.getWidth(), src.getHeight(), src.getDensity());

        Canvas canvas = new Canvas(returnBitmap);

        Paint paint = new Paint();
        canvas.drawBitmap(src, 0, 0, paint);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Bounds are fractions of the size, truncated to ints: on a 200×100 bitmap, left 0.25, top
        // 0, right 0.75 and bottom 0.5 clear Rect(50, 0, 150, 50), and CLEAR mode sets those
        // pixels to zero alpha.
        canvas.drawRect(new Rect((int) (returnBitmap.getWidth() * left), (int) (returnBitmap.getHeight() * top), (int) (returnBitmap.getWidth() * right), (int) (returnBitmap.getHeight() * bottom)), paint);

        return returnBitmap;
    }

    private static Bitmap createBitmap(int width, int height, int density) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(density);
        return bitmap;
    }
}
