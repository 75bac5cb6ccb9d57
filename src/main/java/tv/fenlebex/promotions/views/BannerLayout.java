/*
 * A LinearLayout whose height is always its measured width divided by ratio, for banner-shaped
 * areas. ratio is 10 unless it is passed to the programmatic constructor; the XML constructors
 * keep that default.
 */
package tv.fenlebex.promotions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BannerLayout extends LinearLayout {

    /**
     * Width-to-height divisor; at 10, a 1000 px wide layout is 100 px tall.
     */
    protected double ratio = 10;

    public BannerLayout(Context context, double ratio) {
        super(context);
        this.ratio = ratio;
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent's height spec is ignored, and both dimensions are passed on as EXACTLY. The
     * height is truncated, so 725 px wide at ratio 10 gives 72 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the width size of the layout
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Set the size of this layout as width/ratio
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (width / ratio), View.MeasureSpec.EXACTLY));
    }

}
