/*
 * A LinearLayout that forwards each size change to the one SizeChangedListener set on it, after
 * the base class has handled the change.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.listeners.SizeChangedListener;

public class SizedLinearLayout extends LinearLayout {
    SizeChangedListener sizeChangedListener;

    /**
     * Replaces any earlier listener, and passing null stops the reports; a listener set after
     * layout does not hear the size already reached.
     */
    public void setOnSizeChangedListener(SizeChangedListener mListener){
        this.sizeChangedListener = mListener;
    }

    public SizedLinearLayout(Context context) {
        super(context);
    }

    public SizedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        if(sizeChangedListener != null)
            sizeChangedListener.onSizeChanged(width, height, oldw, oldh);
    }
}
