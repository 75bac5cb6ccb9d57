package tv.fenlebex.mycontent.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the recording quota: how much of the limit is used.
 */
public class QuotaProgressBar extends ProgressBar {

    public QuotaProgressBar(Context context) {
        this(context, null);
    }

    public QuotaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
