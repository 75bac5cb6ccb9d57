/*
 * Shows a vertical volume bar that fills from the bottom up to a level the user touches, and sends
 * that level to the cast manager. The fill top is a pixel offset from the top edge, so volume =
 * (barHeight - fillTop) / barHeight. onFinishInflate creates the paint and the touch listener.
 * onMeasure finds the sibling icon view and turns any stored volume into a fill top. setVolume and
 * onTouch both route through applyVolume, which redraws, swaps the icon and, only for touches,
 * sends the volume.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fasternet.stb.R;

public class FlingVerticalVolumeBar extends View implements View.OnTouchListener {

    private Paint paint;
    private ImageView volumeIcon;
    private Float fillTop;
    private float lastVolume;
    private float barHeight;
    private Float pendingVolume;

    public FlingVerticalVolumeBar(Context context) {
        super(context);
    }

    public FlingVerticalVolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingVerticalVolumeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     *
     * @param volume A value between 0.0 and 1.0.
     */
    public void setVolume(float volume) {
        // A volume set before the first measure is kept in pendingVolume; onMeasure converts it
        // once the height is known.
        if (barHeight == 0) {
            pendingVolume = volume;
        }
        // Example: barHeight 200 and volume 0.25 give fillTop 200 - 50 = 150, so the bottom
        // quarter is filled.
        fillTop = barHeight - volume * barHeight;

        // volumeIcon is only looked up in onMeasure, so before the first measure only the volume
        // is stored.
        if (volumeIcon != null) {
            applyVolume(false);
        }
    }

    /**
     * paint is created only in onFinishInflate, so this works only after the view has been
     * inflated.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnTouchListener(this);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills from fillTop to the bottom edge; fillTop equal to the height draws nothing, and 0
        // fills the whole bar.
        canvas.drawRect(0, fillTop, canvas.getWidth(), canvas.getHeight(), paint);

    }

    /**
     * Turns fillTop back into a 0..1 volume. A change larger than 0.05 from the last stored volume
     * triggers a redraw and, when send is true, is sent. Below 0.05 or above 0.95 the mute or loud
     * icon is shown and the exact volume is sent again, so the ends are reached even when the 0.05
     * step is not crossed.
     */
    public void applyVolume(boolean send) {
        float volume = (barHeight - fillTop) / barHeight;

        if (Math.abs(lastVolume - volume) > 0.05f) {
            lastVolume = volume;
            invalidate();

            if (send) {
                CastManager.getInstance().setVolume(lastVolume);
            }
        }

        if (volume < 0.05f) {
            volumeIcon.setBackgroundResource(R.drawable.volume_mute_icon);
            invalidate();
            if(send) {
                CastManager.getInstance().setVolume(volume);
            }

        } else if (volume > 0.95f) {
            volumeIcon.setBackgroundResource(R.drawable.volume_loud_icon);
            invalidate();
            if(send) {
                CastManager.getInstance().setVolume(volume);
            }
        } else {
            volumeIcon.setBackgroundResource(R.drawable.volume_normal_icon);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Touches above the top or below barHeight are ignored, so fillTop stays within
        // 0..barHeight.
        if ((motionEvent.getY() > barHeight) || (motionEvent.getY() < 0)) {
            return false;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                fillTop = motionEvent.getY();

                applyVolume(true);

                return true;

            case MotionEvent.ACTION_DOWN:
                fillTop = motionEvent.getY();

                applyVolume(true);

                return true;

            case MotionEvent.ACTION_MOVE:
                fillTop = motionEvent.getY();

                applyVolume(true);

                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent must be a LinearLayout that contains the icon view, or the cast fails.
        volumeIcon = ((LinearLayout)getParent()).findViewById(R.id.fling_volume_icon);

        float widthSize = MeasureSpec.getSize(widthMeasureSpec);
        barHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (pendingVolume != null && barHeight > 0) {
            fillTop = barHeight - pendingVolume * barHeight;
            pendingVolume = null;
        } else if (fillTop == null) {
            fillTop = barHeight;
        }

        setMeasuredDimension((int)widthSize, (int)barHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
