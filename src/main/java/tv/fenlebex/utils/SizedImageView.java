/*
 * An ImageView that reports its size to a SizeChangedListener and remembers the last size, so a
 * listener registered after layout still learns it.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.fenlebex.utils.listeners.SizeChangedListener;

public class SizedImageView extends ImageView {
    SizeChangedListener sizeChangedListener;
    private int width = 0;
    private int height = 0;

    public SizedImageView(Context context) {
        super(context);
    }

    public SizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If the view already has a non-zero size, the listener is called at once with -1 as the old
     * width and height and is then dropped, so it is told only once; otherwise it stays and hears
     * every later size change.
     */
    public void setOnSizeChangedListener(SizeChangedListener mListener){
        this.sizeChangedListener = mListener;
        if (width != 0 && height != 0 && sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(width, height, -1, -1);
            sizeChangedListener = null;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        this.width = width;
        this.height = height;
        if(sizeChangedListener != null)
            ((SizeChangedListener)sizeChangedListener).onSizeChanged(width, height, oldw, oldh);
    }
}
