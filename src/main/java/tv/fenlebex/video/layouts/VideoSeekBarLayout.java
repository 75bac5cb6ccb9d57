/*
 * Lays out a padding view on each side of a VideoSeekBar and turns user drags on the bar into
 * playback commands for a PlayerListener. Every touch on the layout is shifted left by the padding
 * width and handed straight to the seek bar. While the user drags, external setProgress calls are
 * ignored and the bar is kept between 1 and the secondary progress. Two flags hold the result
 * until release, when the listener either seeks or stops. loadChannel decides from a background
 * fetch of recording options whether dragging is possible at all.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.player.PlayerListener;
import tv.fasternet.stb.R;

/**
 * Wrapper around VideoSeekBar.class that configures the latter. In effect this bunch of views is:
 *
 *          VideoSeekBarLayout.class
 *     left_padding seekBar  right_padding
 *
 */
public class VideoSeekBarLayout extends LinearLayout
{
    private static final String TAG = VideoSeekBarLayout.class.getSimpleName();

    private SeekBarPaddingView leftPadding = null;
    private SeekBarPaddingView rightPadding = null;
    private VideoSeekBar seekBar = null;
    private int progressColor;
    private int secondaryColor;
    private int paddingWidth;
    // Variables used by the listener
    private PlayerListener seekListener;
    /**
     * Set by a user-driven progress change and cleared at each touch start, so release acts only
     * if the bar moved during this touch.
     */
    private boolean seekPending = false;
    /**
     * True when the latest user move went past the secondary progress; on release it turns the
     * seek into a stop.
     */
    private boolean pendingSecondaryCatchUp = false;
    /**
     * Makes setProgress ignore values during a drag; only set when the thumb is allowed to be
     * visible.
     */
    private boolean userTracking = false;

    public VideoSeekBarLayout(Context context) {
        super(context);
    }

    public VideoSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Find views
        this.leftPadding = findViewById(R.id.seek_bar_left);
        this.rightPadding = findViewById(R.id.seek_bar_right);
        this.seekBar = findViewById(R.id.seek_bar);

        // Configure fields
        this.progressColor = ThemeHelper.resolveColor("color-progress");
        this.secondaryColor = ThemeHelper.resolveColor("color-progress-secondary");
        this.paddingWidth = getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_padding_width);

        // Configure the VideoSeekBar.class
        this.seekBar.setThumbOffset(0);
        this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Change the color of the paddings
     *
     * @param isPlayback true to draw the left padding in the progress color, false for the secondary color
     * @param isPlay true to draw the right padding in the progress color, false for the secondary color
     */
    public void setSeekState(boolean isPlayback, boolean isPlay) {
        // Example: setSeekState(true, false) paints the left padding in the progress color and the
        // right one in the secondary color.
        final int leftPaddingColor = isPlayback ? this.progressColor : this.secondaryColor;
        this.leftPadding.setColor(leftPaddingColor);

        final int rightPaddingColor = isPlay ? this.progressColor : this.secondaryColor;
        this.rightPadding.setColor(rightPaddingColor);
    }

    /**
     * Move the thumb according to the released progress
     * 
     * @param progress the progress value, at least 1
     */
    public void setProgress(int progress) {
        // Values below 1, including 0 and negatives, are raised to 1, the same floor the drag
        // listener keeps.
        if(progress < 1) {
            progress = 1;
        }

        // Playback updates during a drag are dropped, not kept, so the thumb stays under the
        // finger.
        if(!userTracking) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * Define the total duration of the seek bar. Reflected in the progress
     * of the VideoSeekBar
     * 
     * @param max value of the total seek bar
     */
    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public int getSecondaryProgress() {
        return seekBar.getSecondaryProgress();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    public void hideThumb() {
        seekBar.hideThumb();
    }

    public void showThumb() {
        seekBar.showThumb();
    }

    // Enables seeking only if recording info is available for the channel
    public void loadChannel(final UserChannel userChannel) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return ContentManager.getInstance().getRecordingOptions(userChannel.getChannelId());
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                handleRecordingInfo((RecordingInfo2) result);
            }

            public void handleRecordingInfo(RecordingInfo2 recordingInfo) {
                // A non-null result enables dragging; a null result, like a failure, disables the
                // bar, hides the thumb and stops VideoSeekBar's touch listener from showing it
                // again.
                if(recordingInfo != null) {
                    seekBar.setEnabled(true);
                    seekBar.showThumb();
                    seekBar.setThumbAllowedToBeVisible(true);
                }
                else {
                    seekBar.setEnabled(false);
                    seekBar.hideThumb();
                    seekBar.setThumbAllowedToBeVisible(false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                seekBar.setEnabled(false);
                seekBar.hideThumb();
                seekBar.setThumbAllowedToBeVisible(false);
            }
        }).execute();
    }

    public void setOnSeekListener(PlayerListener listener)
    {
        seekListener = listener;
    }

    public int getProgress()
    {
        return seekBar.getProgress();
    }

    public Drawable getThumb() {
        return seekBar.getThumb();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Apply the padding before handling the touch event
        event.setLocation(event.getX() - this.paddingWidth, event.getY());
        
        // With paddingWidth 40, a touch at x=100 on the layout reaches the bar at x=60; the
        // padding views get no touches along this path.
        return seekBar.dispatchTouchEvent(event);
    }

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Only user moves with a listener set are handled; the setProgress calls below report
            // fromUser false, so they re-enter this method without effect.
            if(fromUser && (seekListener != null)) {
                seekListener.setVolume(progress);

				seekPending = true;

				int secondaryProgress = VideoSeekBarLayout.this.seekBar.getSecondaryProgress();

                // The progress may not go beyond the secondary progress
                if(progress > secondaryProgress) {
                    // Example: with secondary progress 300, a drag to 450 snaps back to 300 and
                    // marks a catch-up, so release calls stop(); a drag to 200 clears the mark and
                    // release seeks to 200.
                    VideoSeekBarLayout.this.seekBar.setProgress(secondaryProgress);
                    pendingSecondaryCatchUp = true;
                }
                else {
                    pendingSecondaryCatchUp = false;
                }

				// A drag to 0 is lifted to 1, matching the floor in setProgress.
				if(progress < 1) {
					VideoSeekBarLayout.this.seekBar.setProgress(1);
				}
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.info(TAG, "onStartTrackingTouch");

            seekPending = false;

            // If the thumb is not allowed, the drag stays untracked; this branch calls the
            // listener, so setOnSeekListener must come before an allowed drag.
            if(VideoSeekBarLayout.this.seekBar.getIsThumbAllowedToBeVisible()) {
                seekListener.setPlaying(true);
                VideoSeekBarLayout.this.seekBar.showThumb();

                userTracking = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userTracking = false;

            // seekPending is set only while a listener is present, so this branch reaches the
            // listener that saw the move.
            if(seekPending) {
                seekListener.setPlaying(false);

                // stop() replaces the seek when the last move overshot the secondary progress;
                // otherwise the bar's final, already clamped progress is sent.
                if(pendingSecondaryCatchUp) {
                    seekListener.stop();
                }
                else {
                    seekListener.seekTo(seekBar.getProgress());
                }
            }
        }
    };
}
