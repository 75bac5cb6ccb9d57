/*
 * Play/pause button of the channel info bar, whose looks are built only when iconType is "play".
 * updateIcons turns a shared set of drawable ids into theme configs, and onFinishInflate starts
 * the button in a pause look that cannot be clicked. loadRecordingState runs a background lookup
 * of the channel's recording options. Depending on the result, it either hands off to
 * updatePlaybackState or leaves a non-clickable pause look. iconState keeps the last playback
 * state passed in, so updateFromChannel and refreshState can replay it later.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * This class takes care of rendering proper play button in channel
 * info bar, that takes care of showing current media player state,
 * has click ability and also depends on whether recording info
 * is available for the given channel.
 *
 */
public class ChannelInfoBarPlayIconLayout extends AbstractChannelInfoBarLayout {

    private ThemeConfig pauseEnabledState = null;
    private ThemeConfig pauseState = null;
    private ThemeConfig playState = null;
    private ThemeConfig rewindState = null;
    private ThemeConfig fastForwardState = null;

    /**
     * Shared by all instances and holds only drawable ids; updateIcons builds fresh ThemeConfig
     * objects from it per instance.
     */
    private static PlayIconSet icons = new PlayIconSet(
            R.drawable.pause_icon,
            R.drawable.pause_icon_enabled,
            R.drawable.play_icon,
            R.drawable.rewind_icon_enabled,
            R.drawable.fast_forward_icon_enabled);

    public ChannelInfoBarPlayIconLayout(Context context) {
        super(context);
    }

    public ChannelInfoBarPlayIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ChannelInfoBarPlayIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    public void updateIcons() {
        PlayIconSet set = null;
        // The match ignores case. Any other or missing type leaves all five states null, so the
        // show methods then change only clickability.
        if (StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("play"))
            set = icons;
        else
            Logger.warn("ChannelInfoBarStatusLayout", "Invalid type: " + (StringUtils.isNotEmpty(type) ? type : "[null]"));

        if (set != null) {
            pauseEnabledState = ThemeConfig.create().setImageResId(set.pauseEnabledIcon);
            pauseState = ThemeConfig.create().setImageResId(set.pauseIcon);
            playState = ThemeConfig.create().setImageResId(set.playIcon);
            rewindState = ThemeConfig.create().setImageResId(set.rewindIcon);
            fastForwardState = ThemeConfig.create().setImageResId(set.fastForwardIcon);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after readAttributes, so pauseState already exists if the type matched.
        showPause();
    }

    /**
     * Pause look that can be clicked, used while the player is not paused.
     */
    private void showPauseEnabled() {
        if (pauseEnabledState != null)
            ThemeHelper.applyTheme(icon, pauseEnabledState);

        setClickable(true);
    }

    public void showPause() {
        if (pauseState != null)
            ThemeHelper.applyTheme(icon, pauseState);

        setClickable(false);
    }

    public void showPlay() {
        if (playState != null)
            ThemeHelper.applyTheme(icon, playState);

        setClickable(true);
    }


    /**
     * Passes the stored iconState rather than a new state, so the last state given to
     * loadRecordingState or updatePlaybackState is kept.
     */
    public void updateFromChannel(UserChannel channel) {
        loadRecordingState(channel.getChannelId(), iconState);
    }

    /**
     * Updates playback state and icons of the views based on
     * whether recording info can be loaded for the channel.
     *
     * @param channelId ID of the channel.
     * @param playbackState Current player's playback state.
     */
    public void loadRecordingState(final String channelId,
                                   final PlaybackState playbackState) {
        // Stored before the lookup, so the callback and later refreshState calls work from this
        // state.
        iconState = playbackState;

        if (type.equals("play")) {
            new BackgroundTask<>(new Task<RecordingInfo2>() {
                @Override
                public RecordingInfo2 run() throws Exception {
                    return getRecordingInfo();
                }

                public RecordingInfo2 getRecordingInfo() throws Exception {
                    return ContentManager.getInstance().getRecordingOptions(channelId);
                }
            }, new RestCallback<RecordingInfo2>() {

                @Override
                public void onSuccess(RecordingInfo2 result) {
                    onRecordingLoaded(result);
                }

                public void onRecordingLoaded(RecordingInfo2 info) {
                    if(info != null) {
                        // Recording options exist, so the button follows the player. iconState is
                        // read when the callback runs, so a state set by updatePlaybackState
                        // during the lookup wins.
                        updatePlaybackState(iconState);
                    } else {
                        showPause();
                        setClickable(false);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // showPauseEnabled sets clickable to true and the next line resets it to
                    // false, so the pause-enabled look stays non-clickable; swapping the two calls
                    // would change that.
                    showPauseEnabled();
                    setClickable(false);
                }
            }).execute();
        }
    }

    /**
     * Updates play button based on playback state of the media player.
     *
     * @param playbackState State of current playback.
     */
    public void updatePlaybackState(PlaybackState playbackState) {
        this.iconState = playbackState;

        if (type.equals("play")) {
            // Example: PAUSED or PAUSE shows the play icon; any other value, including null, shows
            // the clickable pause look.
            if (playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.PAUSE) {
                showPlay();
            } else {
                showPauseEnabled();
            }
            // Clickable in both branches, so a button left non-clickable by loadRecordingState
            // becomes clickable again here.
            setClickable(true);
        }
    }


    /**
     * Reapplies the last stored playback state without a new recording lookup.
     */
    public void refreshState() {
        updatePlaybackState(iconState);
    }

    /**
     * Holder of drawable resource ids. The constructor takes the pause id first and the
     * pause-enabled id second, which is not the order the static instance's names might suggest.
     */
    private static class PlayIconSet {

        public int pauseIcon;
        public int pauseEnabledIcon;
        public int playIcon;
        public int rewindIcon;
        public int fastForwardIcon;

        public PlayIconSet(int pauseResId,
                           int pauseEnabledResId,
                           int playResId,
                           int rewindResId,
                           int fastForwardResId) {
            pauseIcon = pauseResId;
            pauseEnabledIcon = pauseEnabledResId;
            playIcon = playResId;
            rewindIcon = rewindResId;
            fastForwardIcon = fastForwardResId;
        }
    }
}
