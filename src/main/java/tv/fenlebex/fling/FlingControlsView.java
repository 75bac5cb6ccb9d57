/*
 * Shows a panel of cast controls that tracks a connected cast device and hands playback back to
 * the local player when casting stops. CastManager callbacks drive it: onPlaybackChanged keeps one
 * static PlaybackState snapshot up to date, and onStatusChanged switches visibility and labels by
 * ConnectionState, using a static last state so that repeated reports are ignored. The disconnect
 * and minimize buttons, the DISCONNECTED branch and showControls all read that snapshot to start
 * local playback, either through MediaPlayerManager in a background task or through
 * MainActivity.startPlayback. slideOut and slideIn move the controls strip sideways, and
 * handleBack chooses between hiding the panel and sliding the strip back.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Collections;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.api.ConnectionState;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.PlaybackState;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig.StartMode;
import tv.fenlebex.video.playback.RecordingPlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fasternet.stb.R;

public class FlingControlsView extends RelativeLayout implements DeviceListener, EventListener {

    /* GUI */

    private ThemedTextView playingOnText;
    private ThemedTextView deviceNameText;
    private LinearLayout controlsLayout;
    private FlingVerticalVolumeBar volumeBar;
    private LinearLayout volumeLayout;

    /* Helpers */

    private MainActivity mainActivity;
    private final String tag = getClass().getSimpleName();
    /**
     * Static, so every instance of the panel shares one snapshot; the button handlers and
     * background tasks read whatever it holds at the moment they run, not at the moment they were
     * created.
     */
    private static PlaybackState flingData;
    /**
     * Last state handled by onStatusChanged, also shared by all instances; it starts as null, so
     * the first reported state always passes the change check.
     */
    private static ConnectionState lastDeviceState;

    /* Fields */

    private ManagerEvent[] listenedEvents = {ManagerEvent.APPLICATION_PAUSED, ManagerEvent.APPLICATION_RESUMED};
    /**
     * Becomes true only when slideOut's animation ends and false only when slideIn's ends, so it
     * tells handleBack and slideIn which position the strip has settled in.
     */
    private boolean panelHidden = false;

    /* Constructors */

    public FlingControlsView(Context context) {
        this(context, null);
    }

    public FlingControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingControlsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Pause and resume events let the panel drop its cast listener while the app is in the
        // background.
        EventBus.getInstance().register(this, true, listenedEvents);
        // Removed on APPLICATION_PAUSED and added again on APPLICATION_RESUMED; see
        // onEventReceived. Both registrations end when the panel leaves its window.
        CastManager.getInstance().addListener(this);

        // Each inflation replaces the shared snapshot with a new PlaybackState, which
        // onPlaybackChanged then fills by copying rather than by replacing.
        flingData = new PlaybackState();

        ImageView chromeImage = findViewById(R.id.flingControlsChromeImage);
        deviceNameText = findViewById(R.id.flingControlsDeviceName);
        playingOnText = findViewById(R.id.flingControlsPlayingOnText);
        ThemmedButton disconnectButton = findViewById(R.id.flingControlsDisconnectText);
        ThemmedButton minimizeButton = findViewById(R.id.flingControlsMinimizeText);

        controlsLayout = findViewById(R.id.fling_controls_layout);

        volumeBar = findViewById(R.id.fling_vertical_volume_bar);
        // The bar colour comes from the theme once here, and the layout does not set it.
        volumeBar.setColor(ThemeHelper.resolveColor("color-bar"));
        ImageView volumeIcon = findViewById(R.id.fling_volume_icon);

        volumeLayout = findViewById(R.id.fling_volume_layout);

        // Both buttons get the same pair of state colours, so they look alike in each state.
        ThemeHelper.applyTheme(disconnectButton, ThemeConfig.create()
            .setTextSizeResId(R.dimen.font_size_l)
            .setStateColorKeys(new String[]{"color-background-transparent-light", "color-player"})
            .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(minimizeButton, ThemeConfig.create()
            .setStateColorKeys(new String[]{"color-background-transparent-light", "color-player"})
            .setTextSizeResId(R.dimen.font_size_l)
            .setTextColorKey("color-text"));
        ThemeHelper.applyTheme(deviceNameText, ThemeConfig.create()
            .setTextSizeResId(R.dimen.font_size_l)
            .setTextColorKey("color-text-disabled"));
        ThemeHelper.applyTheme(playingOnText, ThemeConfig.create()
            .setTextSizeResId(R.dimen.font_size_l)
            .setTextColorKey("color-text-disabled"));

        ThemeHelper.applyTheme(controlsLayout, ThemeConfig.create()
            .setBackgroundColorKey("color-player"));
        ThemeHelper.applyTheme(volumeLayout, ThemeConfig.create()
            .setBackgroundColorKey("color-player"));

        chromeImage.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.chromecast));

        disconnectButton.setText(
            LocalizationManager.getInstance().get(TextKey.BEETV_FLING_DISCONNECT_TEXT, String.class));
        minimizeButton.setText(
            LocalizationManager.getInstance().get(TextKey.BEETV_FLING_MINIMIZE_TEXT, String.class));

        volumeLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Do nothing, just mute touch events on the layout
                return true;
            }
        });

        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnect first, then slide the controls out, then restart local playback in the
                // background. With no media type in the snapshot the task returns false and
                // nothing is played.
                CastManager.getInstance().disconnect();
                slideOut();
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        if (flingData.getMediaType() != null) {
                            return MediaPlayerManager.getInstance().playContentAt(
                                new ContentRequest(flingData.getTitle(), flingData.getMediaType()),
                                flingData.getDuration());
                        } else {
                            return false;
                        }
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {

                    }
                }).execute();
            }
        });

        // Minimize does not disconnect: it restarts local playback from the snapshot, hides the
        // panel and asks the activity to show device selection with that same snapshot.
        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return MediaPlayerManager.getInstance().playContentAt(
                            new ContentRequest(flingData.getTitle(), flingData.getMediaType()),
                            flingData.getDuration());
                    }
                }, new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {

                    }
                }).execute();
                // The panel is made INVISIBLE here, while the DISCONNECTED branch uses GONE.
                setVisibility(View.INVISIBLE);
                mainActivity.showDeviceSelection(flingData);
            }
        });
    }

    /**
     * The comparison runs before the copy, so the bar is redrawn only when the speed value
     * changes; reports of 0.5 and then 0.5 again set the bar once. Copying first would make the
     * two values always equal.
     */
    @Override
    public void onPlaybackChanged(PlaybackState metaData) {
        if (flingData.getSpeed() != metaData.getSpeed()) {
            Logger.debug(tag, "Volume: " + metaData.getSpeed());
            volumeBar.setVolume(metaData.getSpeed());
        }
        flingData.copyFrom(metaData);
    }

    @Override
    public void onStatusChanged(ConnectionState deviceState) {
        Logger.debug(tag, "onDeviceStateChanged: " + deviceState.name());
        // Only a state that differs from the previous one is acted on; a second PLAYING report,
        // for example, neither suspends the player again nor rewrites the label.
        if (deviceState != lastDeviceState) {
            switch (deviceState) {
                // The panel hides itself and the activity shows device selection with the current
                // snapshot.
                case JOINED:
                    setVisibility(View.INVISIBLE);
                    mainActivity.showDeviceSelection(flingData);
                    lastDeviceState = ConnectionState.PLAYING;
                    break;
                case PLAYING:
                    // Local playback is suspended and the panel shown only when the activity
                    // reports the controls are not already shown; the playing-on label is
                    // refreshed either way.
                    if (!mainActivity.isFlingControlsShown()) {
                        MediaPlayerManager.getInstance().suspend();
                        setVisibility(View.VISIBLE);
                    }
                    playingOnText.setText(
                        LocalizationManager.getInstance().get(TextKey.BEETV_FLING_PLAYING_ON_TEXT,
                            String.class));
                    break;
                case CONNECTED_IDLE:
                    playingOnText.setText(
                        LocalizationManager.getInstance().get(TextKey.BEETV_FLING_CONNECTED_TEXT,
                            String.class));
                    break;
                case CONNECTED:
                    // The device name label shows the snapshot's description as it stands when
                    // this state arrives.
                    deviceNameText.setText(flingData.getDescription());
                    break;
                case DISCONNECTED:
                    // When the activity shows the controls, or this panel is not visible, the
                    // activity hides them. Otherwise this panel is the one on screen: it removes
                    // itself and resumes local playback from the snapshot in the background.
                    // Playback is skipped when there is no media type.
                    if (mainActivity.isFlingControlsShown() || getVisibility() != View.VISIBLE) {
                        mainActivity.hideFlingControls();
                    } else {
                        setVisibility(View.GONE);
                        new BackgroundTask<>(new Task<Boolean>() {
                            @Override
                            public Boolean run() throws Exception {
                                if (flingData.getMediaType() != null) {
                                    return MediaPlayerManager.getInstance().playContentAt(
                                        new ContentRequest(flingData.getTitle(), flingData.getMediaType()),
                                        flingData.getDuration());
                                } else {
                                    return false;
                                }
                            }
                        }, new RestCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {

                            }
                        }).execute();
                    }
                default:
                    break;
            }
            // Recorded after the switch, so the check at the top compares the next report with
            // this one.
            lastDeviceState = deviceState;
        }
    }

    /**
     * Must be called before any cast callback, click or back press, because all of those paths
     * call into the activity.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Makes the panel visible and refreshes the volume, device name and label from the snapshot,
     * then asks the activity to play the flung content with a config chosen by media type. CHANNEL
     * and MOVIE look up data in a background task first and start playback in its success
     * callback, and on lookup failure they only log. PROGRAM and RECORDING start at once, and with
     * no media type nothing starts.
     */
    public void showControls() {
        setVisibility(View.VISIBLE);
        volumeBar.setVolume(flingData.getSpeed());
        deviceNameText.setText(flingData.getDescription());
        playingOnText.setText(
            LocalizationManager.getInstance().get(TextKey.BEETV_FLING_PLAYING_ON_TEXT, String.class));
        // Local playback is suspended only if the device was last seen PLAYING.
        if (lastDeviceState == ConnectionState.PLAYING) {
            MediaPlayerManager.getInstance().suspend();
        }
        if (flingData.getMediaType() != null) {
            switch (flingData.getMediaType()) {
                case CHANNEL:
                    new BackgroundTask<>(new Task<String>() {
                        @Override
                        public String run() throws Exception {
                            // The snapshot's title is used as the channel key, and the id returned
                            // here reaches ChannelPlayConfig as channelCode together with that
                            // title.
                            return ChannelManagerImpl.getInstance().getChannel(
                                flingData.getTitle()).getChannelId();
                        }
                    }, new RestCallback<String>() {
                        @Override
                        public void onSuccess(String channelCode) {
                            mainActivity.startPlayback(new ChannelPlayConfig(flingData.getTitle(),
                                channelCode, flingData.getExpiresAt(), flingData.getDuration(), StartMode.NORMAL));
                        }

                        @Override
                        public void onFailure(final Throwable error) {
                            Logger.error(tag, error);
                        }
                    }).execute();
                    break;
                case PROGRAM:
                    mainActivity.startPlayback(
                        new TimeshiftedProgramPlayConfig(
                            flingData.getTitle(),
                            flingData.getDuration(),
                            StartMode.NORMAL));
                    break;
                case MOVIE:
                    new BackgroundTask<>(new Task<VodContentDetailsDto>() {
                        @Override
                        public VodContentDetailsDto run() throws Exception {
                            return VodManagerImpl.getInstance().getContentDetails(flingData.getTitle());
                        }
                    }, new RestCallback<VodContentDetailsDto>() {
                        @Override
                        public void onSuccess(VodContentDetailsDto result) {
                            // Combines the VOD details (id, duration, external URL) with the
                            // snapshot's position, cast to int, and its subtype wrapped as a
                            // one-element list.
                            mainActivity.startPlayback(
                                new MoviePlayConfig(
                                    flingData.getMediaType(),
                                    result.getId(),
                                    null,
                                    result.getDuration(),
                                    (int) flingData.getPosition(),
                                    Collections.singletonList(flingData.getMediaSubtype()),
                                    result.getExternalUrl(),
                                    flingData.getDuration(),
                                    StartMode.NORMAL));
                        }

                        @Override
                        public void onFailure(final Throwable error) {
                            Logger.error(tag, error);
                        }
                    }).execute();
                    break;
                case RECORDING:
                    mainActivity.startPlayback(
                        new RecordingPlayConfig(
                            flingData.getTitle(),
                            flingData.getDuration(),
                            StartMode.NORMAL));
                    break;
            }
        }
    }

    /**
     * xPosition is the offset from a centred strip to a right-aligned one. With a 1000 px panel
     * and a 400 px strip it is 500 - 200 = 300. The strip is shifted by that amount over 500 ms
     * and held there by fillAfter. When the animation ends it is placed for good at X 1000 - 400 =
     * 600.
     */
    public void slideOut() {
        // The volume column disappears before the slide starts, not after it.
        volumeLayout.setVisibility(View.GONE);

        final int xPosition =
            (this.getWidth() / 2) - (controlsLayout.getWidth() / 2);
        final TranslateAnimation animation;

        animation = new TranslateAnimation(0, xPosition, 0, 0);

        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Clearing the held translation before setX keeps the offset from being added on
                // top of the new X.
                controlsLayout.clearAnimation();
                controlsLayout.setX(getWidth() - controlsLayout.getWidth());
                panelHidden = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        controlsLayout.startAnimation(animation);
    }

    /**
     * Does nothing unless a slideOut has finished. The reverse move with the numbers above
     * translates by -300 from X 600 to 300, the centred X that the end callback then sets for
     * good.
     */
    public void slideIn() {
        if (!panelHidden) {
            return;
        }

        volumeLayout.setVisibility(View.VISIBLE);
        final int xPosition =
            (this.getWidth() / 2) - (controlsLayout.getWidth() / 2);
        final TranslateAnimation animation;

        animation = new TranslateAnimation(0, -xPosition, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                controlsLayout.clearAnimation();
                controlsLayout.setX(xPosition);
                panelHidden = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        controlsLayout.startAnimation(animation);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * With the strip in its normal position, back hides the panel, opens device selection and
     * returns true. With the strip slid out, back slides it in and returns false.
     */
    public boolean handleBack() {
        if (!panelHidden) {
            setVisibility(View.INVISIBLE);
            mainActivity.showDeviceSelection(flingData);
            return true;
        }
        slideIn();
        return false;
    }

    /**
     * Steps by 0.1 within 0 to 1 and only asks the cast device for the change; the bar itself is
     * moved only by onPlaybackChanged and showControls. At 0.95, up sends min(1.05, 1.0) = 1.0. At
     * 1.0, up sends nothing, and direction 0 sends nothing.
     */
    public void adjustVolume(int direction) {
        double volume = flingData.getSpeed();
        if (direction > 0 && volume < 1.0) {
            CastManager.getInstance().setVolume((float) Math.min(flingData.getSpeed() + 0.1f, 1.0));
        } else if (direction < 0 && volume > 0.0) {
            CastManager.getInstance().setVolume((float) Math.max(flingData.getSpeed() - 0.1f, 0.0));
        }
    }

    @Override
    public void onEventReceived(final ManagerEvent event, final Event managerEvent) {
        // Events other than these two are ignored.
        if (event == ManagerEvent.APPLICATION_PAUSED) {
            Logger.debug(tag, "REMOVE LISTENER");
            CastManager.getInstance().removeListener(this);
        } else if (event == ManagerEvent.APPLICATION_RESUMED) {
            Logger.debug(tag, "ADD LISTENER");
            CastManager.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, listenedEvents);
        CastManager.getInstance().removeListener(this);
    }
}
