package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.player.PlayerListener;
import tv.fasternet.stb.R;

/**
 * Wrapper around VideoSeekBar.class that configures the latter and keeps the progress
 * time labels horizontally centered on the thumb.
 */

public class VODSeekBarLayout extends LinearLayout
{
    /**
     * Horizontal offset in pixels of the seek bar inside this layout. It is added to the thumb
     * centre when placing the labels, and the same dimension is subtracted from touch x.
     */
    private int seekBarPadding;
    private VideoSeekBar seekBar = null;
    private TextView progressTimeText = null;
    private TextView upperProgressText = null;
    private boolean hoursShown;
    // Variables used by the listener
    private PlayerListener seekListener;
    private int currentProgress = 0;
    private boolean userTracking = false;
    private boolean seekPending = false;


    public VODSeekBarLayout(Context context) {
        super(context);
    }

    public VODSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VODSeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBarPadding = getContext().getResources().getDimensionPixelSize(R.dimen.cib_vod_seekbar_padding);
        // Configure the VideoSeekBar.class
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // With a zero offset, the thumb bounds' centerX is the track position, which the label
        // placement relies on.
        seekBar.setThumbOffset(0);

        // Progress text that follows the thumb, hidden while the user is seeking
        progressTimeText = findViewById(R.id.progress_time);

        if(progressTimeText != null) {
            // hoursShown is still false here, so the label starts as 00:00.
            progressTimeText.setText(formatTime(0));
        }
    }

    /**
     * Move the thumb according to the released progress and set the progress text
     *
     * @param progress elapsed time in seconds
     */
    public void setProgress(int progress)
    {

        // Playback updates are dropped while the user drags, so the thumb does not jump back under
        // the finger.
        if(!userTracking) {
            seekBar.setProgress(progress);
            setProgressTimeText(progress);
        }

    }
    
    /**
     * Set the progress text and position it so that it is centered on the
     * thumb's x coordinate. While the user is seeking, the upper progress text
     * is used instead.
     *
     */
    private void setProgressTimeText(int progress) {
        if(progressTimeText != null) {
            if(userTracking) {
                progressTimeText.setVisibility(INVISIBLE);
                upperProgressText.setText(formatTime(progress));
            }
            else {
                // The label hidden during a drag is shown again only once progress reaches at
                // least one second.
                if((progressTimeText.getVisibility() != VISIBLE) && (progress >= 1)) {
                    progressTimeText.setVisibility(VISIBLE);
                }
                progressTimeText.setText(formatTime(progress));
            }

            // Measured width is 0 before the first layout pass. Positioning is then skipped and
            // the label keeps its previous x.
            int width = progressTimeText.getMeasuredWidth();

            if(width != 0) {
                // Centres the label on the thumb, e.g. padding 20, thumb centre 300, width 80
                // gives x = 280.
                int x = seekBarPadding + seekBar.getThumb().getBounds().centerX() - width / 2;
                progressTimeText.setX(x);

                if(upperProgressText.getVisibility() == VISIBLE) {
                    int widthUp = upperProgressText.getMeasuredWidth();
                    int xUp = seekBarPadding + seekBar.getThumb().getBounds().centerX() - widthUp / 2;
                    upperProgressText.setX(xUp);
                }
            }
        }
    }

    /**
     * Format time text in form H:MM:SS, or MM:SS when hours are not shown
     * 
     * @param progress seconds
     * @return formatted string
     */
    private String formatTime(int progress) {
        int hours;
        int minutes;
        int seconds;

        // Example: 3725 s gives 1:02:05. Without hours the minutes wrap at the hour, so MM:SS is
        // only correct for progress under 3600.
        hours = progress / 3600;
        minutes = (progress % 3600) / 60;
        seconds = progress % 60;

        if(hoursShown) {
            return String.format(LocalizationManager.getInstance().getLocale(), "%d:%02d:%02d",hours,minutes,seconds);
        }
        else {
            return String.format(LocalizationManager.getInstance().getLocale(), "%02d:%02d", minutes, seconds);
        }
    }


    /**
     * Define the total duration of the seek bar. Reflected in the progress
     * of the VideoSeekBar
     *
     * @param max value of the total seek bar
     */
    public void setMax(int max) {
        // hoursShown is recomputed only when the maximum actually changes.
        if (seekBar.getMax() != max) {
            seekBar.setMax(max);
            // A max of 3600 shows hours. A max of 3599 does not.
            hoursShown = (max / 3600 != 0);
        }
    }

    /**
     * Assign an external listener to this seek bar, in order to e.g. be informed
     * when user stops a seek operation etc.
     *
     * @param listener the listener
     */
    public void setOnSeekListener(PlayerListener listener)
    {
        seekListener = listener;
    }

    public void enableSeekBar()
    {
        seekBar.setEnabled(true);
        seekBar.setThumbAllowedToBeVisible(true);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Apply the padding before handling the touch event
        event.setLocation(event.getX() - this.getResources().getDimensionPixelSize(R.dimen.cib_vod_seekbar_padding), event.getY());
        
        return seekBar.dispatchTouchEvent(event);
    }

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The seek is performed once the user stops tracking
            if (fromUser && seekListener != null) {
                // Only user changes mark a seek. Programmatic setProgress calls never do.
                seekPending = true;
            }

            // Records every change, user or programmatic.
            currentProgress = progress;

            setProgressTimeText(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userTracking = true;
            // Cleared so that a tap without movement does not repeat an earlier seek.
            seekPending = false;
            upperProgressText.setVisibility(VISIBLE);

            if(VODSeekBarLayout.this.seekBar.getIsThumbAllowedToBeVisible()) {
                VODSeekBarLayout.this.seekBar.showThumb();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userTracking = false;
            upperProgressText.setVisibility(INVISIBLE);

            // The seek is issued once, on release, with the final thumb position.
            if (seekPending) {
                seekListener.seekTo(seekBar.getProgress());
            }
        }
    };

    public int getCurrentProgress(){
        return currentProgress;
    }

    /**
     * Set the text shown above the thumb while seeking
     * @param textView the text view above the thumb
     */
    public void setUpperProgressText(TextView textView){
        // Must be set before the first progress update or touch, because the tracking callbacks
        // and label positioning use this view.
        upperProgressText = textView;
        ThemeConfig themeConfig = ThemeConfig.create()
                .setTextColorKey("color-text")
                .setBackgroundColorKey("color-player")
                .setTextSizeResId(R.dimen.font_size_xl);

        ThemeHelper.applyTheme(upperProgressText, themeConfig);
    }

}
