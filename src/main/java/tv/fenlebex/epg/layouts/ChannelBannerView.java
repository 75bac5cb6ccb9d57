/*
 * A custom view that draws one channel banner directly on the canvas: the padded channel number
 * near the left edge, the channel icon fitted into a box between one ninth and one half of the
 * width, and the name starting at the horizontal center. setChannelInfo and setChannelIcon store
 * the values and request a redraw, and onDraw lays them out on each pass. One Paint with the
 * theme's regular font and white color serves both texts, so the size set in setChannelInfo
 * applies to the number as well.
 */
package tv.fenlebex.epg.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.icu.lang.UCharacter;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;

public class ChannelBannerView extends View {
    private String channelNumber = "";
    private Paint paint;
    private Bitmap channelIcon = null;
    private String channelName = "";

    public ChannelBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The baseline is half the text size below the vertical center, which places the text
        // roughly in the middle.
        canvas.drawText(channelNumber, 10, getHeight() / 2f + paint.getTextSize() / 2, paint);
        if (channelIcon != null)
            canvas.drawBitmap(channelIcon, null, computeIconBounds(channelIcon, canvas), null);
        // Shorten long names; all-caps text is wider, so it is cut one character earlier
        if (channelName.length() >= 16) {
            if (channelName.equals(UCharacter.toUpperCase(channelName))) {
                // The new name is 14 or 15 characters long, below the 16 limit, so later draws do
                // not cut it again.
                channelName = channelName.substring(0, 12) + "..";
            } else {
                channelName = channelName.substring(0, 13) + "..";
            }
        }
        canvas.drawText(channelName, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 2, paint);
    }

    private Rect computeIconBounds(Bitmap icon, Canvas canvas) {
        Rect clip = canvas.getClipBounds();
        Rect bounds = new Rect(clip);
        // The box spans the view width from one ninth to one half, at full clip height, and is
        // then inset by 8 px on each side.
        bounds.set(this.getWidth() / 9, bounds.top, this.getWidth() / 2, bounds.bottom);
        bounds.left += 8;
        bounds.top += 8;
        bounds.right -= 8;
        bounds.bottom -= 8;
        int width = icon.getWidth();
        int height = icon.getHeight();
        float aspectRatio = height / (float) width;
        int availableWidth = bounds.right - bounds.left;
        int availableHeight = bounds.bottom - bounds.top;

        // Worked example with a 450x100 view: the box is 159x84. A 200x100 icon gives an offset of
        // (84 - 79.5) / 2 = 2, so its height becomes 80, about half of 159.
        if (width > height) {
            int offset = (int) ((availableHeight - availableWidth * aspectRatio) / 2);

            if (offset > 0) {
                bounds.top += offset;
                bounds.bottom -= offset;
            } else if (offset < 0) {
                // Used when a wide icon is still too tall for the box: the box width is narrowed
                // instead, to availableHeight / aspectRatio.
                int widthOffset = (int) ((availableWidth - availableHeight / aspectRatio) / 2);
                bounds.left += widthOffset;
                bounds.right -= widthOffset;
            }
        } else {
            // Portrait and square icons narrow the width; e.g. a 100x200 icon in the 159x84 box
            // gives an offset of (159 - 42) / 2 = 58, leaving 43 px wide.
            int offset = (int) ((availableWidth - availableHeight / aspectRatio) / 2);
            bounds.left += offset;
            bounds.right -= offset;
        }

        return bounds;
    }

    public void setChannelInfo(Integer channelNumber, String channelName, float channelNameTextSize) {
        // Pads single digits, so 7 becomes "07" while 12 stays "12".
        this.channelNumber = (channelNumber < 10 ? "0" : "") + channelNumber.toString();
        this.channelName = channelName;
        this.paint.setTextSize(channelNameTextSize);
        invalidate();
    }

    public void setChannelIcon(Bitmap channelIcon) {
        // Redraws only when the bitmap differs from the current one by Bitmap.sameAs, which
        // compares size, configuration and pixels.
        if (this.channelIcon == null || !this.channelIcon.sameAs(channelIcon)) {
            this.channelIcon = channelIcon;
            invalidate();
        }
    }
}
