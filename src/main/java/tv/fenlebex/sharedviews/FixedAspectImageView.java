package tv.fenlebex.sharedviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose width follows its height by a fixed factor: width = height * getWidthFactor().
 */
public abstract class FixedAspectImageView extends ImageView {

    public FixedAspectImageView(Context context) {
        super(context);
    }

    public FixedAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return The width of the view per unit of height
     */
    protected abstract float getWidthFactor();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension((int) (height * getWidthFactor()), height);
    }
}
