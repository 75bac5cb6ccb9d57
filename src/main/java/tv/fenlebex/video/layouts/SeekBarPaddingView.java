package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The strip at either end of the seek bar, filled in the colour VideoSeekBarLayout gives it.
 */
public class SeekBarPaddingView extends View {

    public SeekBarPaddingView(Context context) {
        super(context);
    }

    public SeekBarPaddingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPaddingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
