/*
 * An image view that mirrors itself horizontally for right-to-left layouts: each constructor
 * checks DeviceUtils.isRtl once, and setFlipped can change the mirroring later.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import tv.fenlebex.utils.DeviceUtils;

public class FlippableImageView extends AppCompatImageView {
    public FlippableImageView(Context context) {
        super(context);
        initFlip();
    }

    public FlippableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFlip();
    }

    public FlippableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFlip();
    }

    private void initFlip() {
        setFlipped(DeviceUtils.isRtl());
    }

    /**
     * A scaleX of -1 mirrors around the pivot, which defaults to the view's centre, so the image
     * flips in place; 1 restores it.
     */
    public void setFlipped(boolean flipped) {
        if (flipped) {
            setScaleX(-1);
        } else {
            setScaleX(1);
        }
    }
}
