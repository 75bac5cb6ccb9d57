/*
 * Base for the fragment that draws the player's control overlay: a top and a bottom info bar,
 * their buttons, remote-key handling and progress display, with the actual playback actions left
 * to subclasses. bindViews must run before anything else touches the bars, because it looks up
 * every view, themes them, attaches gesture and click listeners and subscribes to player progress,
 * status and advertisement events on the EventBus. The info bar has a visibility state and a show
 * mode; AUTO mode hides it through a 5-second runnable on handler, while MANUAL and PERMANENT
 * cancel that runnable. Showing and hiding the bars also switches the system bars in and out of
 * immersive mode. Remote requests to seek, play a program or switch channel wait 3 seconds on a
 * separate seekHandler. A newer request replaces any request that is still waiting. Audio and
 * subtitle choices from the track dialog go to the media player and are stored per channel on a
 * background task.
 */
package tv.fenlebex.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingContentProvider;
import tv.fenlebex.fling.FlingControlsView;
import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.PlayerProgressEvent;
import tv.fenlebex.library.managers.events.PlayerProgressChangedEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.storage.api.PreferenceStore;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.HideableRelativeLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarPlayIconLayout;
import tv.fenlebex.video.layouts.infobarbuttons.InfoBarSubtitlesIconLayout;
import tv.fenlebex.video.player.PlaybackProgressApi;
import tv.fenlebex.video.player.PlayerListener;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.model.TrackType;
import tv.fenlebex.video.tracks.TrackSelectionListener;
import tv.fenlebex.video.views.TopBarWaveDrawable;
import tv.fasternet.stb.R;

/**
 * A player controls fragment.
 */
public abstract class PlayerControlsFragment extends AbstractFragment implements View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener, FlingContentProvider, EventListener, PlaybackProgressApi, PlayerListener {

    private static final String TAG = PlayerControlsFragment.class.getSimpleName();
    /**
     * Runs the auto-hide runnable and the progress updates posted by postProgress. Created with no
     * Looper argument, it uses the Looper of the thread that constructs the fragment, so its
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Becomes true on the first progress event, so the track button is refreshed once when
     * progress starts; no method here sets it back to false.
     */
    private boolean progressStarted = false;

    /**
     * Passed to VideoGestureHandler in bindViews. Of its callbacks, only the raw tap, the long
     * press at a point, the raw touch and the second long press do anything; single tap, swipes,
     * seeks and skips are empty.
     */
    private final VideoGestureHandler.GestureCallbacks touchListener = new VideoGestureHandler.GestureCallbacks() {

        @Override
        public void onTapRaw(float x, float y) {
            // A tap on a hidden overlay opens it in MANUAL mode, which has no auto-hide. A tap on
            // a visible overlay closes it, unless fling controls are on screen, so taps meant for
            // those controls leave the bar up.
            if (infoBarState == InfoBarState.NOT_VISIBLE) {
                showInfoBar(InfoBarShowMode.MANUAL);
            } else if (!isFlingControlsShown()) {
                hideInfoBar();
            }
        }

        @Override
        public void onLongPressAt(int x, int y) {
            // A long press at a point starts a fling through the activity, with this fragment
            // passed as the FlingContentProvider.
            onTouchScroll(x, y);
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            // Delegates to the overridable handleTouch, which by default passes the event to
            // MainActivity.
            return PlayerControlsFragment.this.handleTouch(event);
        }

        @Override
        public void onLongPress2() {
            // Routed to the subclass's play/pause toggle.
            togglePlayPause();
        }

        @Override
        public void onSingleTap() {
        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void seekForward() {
        }

        @Override
        public void seekBackward() {
        }

        @Override
        public void skipForward() {
        }

        @Override
        public void skipBackward() {
        }
    };
    /**
     * Gestures are allowed only while the activity reports the playout visible or the video
     * playing. It reads mainActivity, so it relies on onAttach having run.
     */
    protected final VideoGestureHandler.TouchGate gestureGuard = new VideoGestureHandler.TouchGate() {
        @Override
        public boolean isEnabled() {
            return PlayerControlsFragment.this.mainActivity.isPlayoutVisible()
                    || PlayerControlsFragment.this.mainActivity.isVideoPlaying();
        }
    };

    protected InfoBarSubtitlesIconLayout subtitlesIcon;

    protected View backImage;

    protected View okImage;

    protected View logoImage;

    protected View bottomBarView;

    /**
     * Optional. While it is null, isFlingControlsShown is false, and taps, hideInfoBar and
     * progress updates behave as if no fling controls exist.
     */
    public void setFlingControls(FlingControlsView flingControls) {
        this.flingControls = flingControls;
    }

    /**
     * AUTO hides after the 5-second delay, and MANUAL stays until something closes it. PERMANENT
     * also stays, and it turns a pending auto-hide into a no-op.
     */
    public enum InfoBarShowMode {
        MANUAL, AUTO, PERMANENT
    }

    /**
     * PERMANENT has no state of its own: showInfoBar records every mode other than MANUAL as AUTO.
     */
    protected enum InfoBarState {
        NOT_VISIBLE, MANUAL, AUTO
    }

    /**
     * bindViews sets it to NOT_VISIBLE, and so does hiding the fragment, without animation. Taps,
     * keys, system UI changes and ad events read it to choose between showing and hiding.
     */
    protected InfoBarState infoBarState;

    protected MainActivity mainActivity;

    protected HideableRelativeLayout topBar;

    protected HideableRelativeLayout bottomBar;

    protected ChannelInfoBarPlayIconLayout playIcon;

    protected FlingControlsView flingControls;

    /**
     * Passed unchanged into FlingInfo for every content type.
     */
    protected Long channelId;

    /**
     * Set to STOPPED by bindViews, then replaced by each PLAYER_STATUS_CHANGED event.
     * isPlayingState switches on it for the seek keys.
     */
    protected PlaybackState playerStatus;

    /**
     * The current play configuration. While it is null, getFlingContentInfo returns null.
     */
    protected PlayConfig content;

    /**
     * The last mode set through showInfoBarFor. hideInfoBarRunnable checks it when it fires, not
     * when it is posted.
     */
    protected InfoBarShowMode infoBarMode;

    /**
     * The flags from the previous onSystemUiVisibilityChange call, kept so the next call can XOR
     * against them and find which flags changed.
     */
    private int systemUiFlags;

    /**
     * Whether the system bars are meant to be visible. It starts true, so the first
     * setSystemUiShown(false) really applies the hide flags.
     */
    private boolean systemUiShown = true;

    /**
     * Posted by scheduleHideInfoBar and removed by cancelHideInfoBar. Because the mode is checked
     * at run time, switching to PERMANENT after posting still keeps the bar up.
     */
    private final Runnable hideInfoBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (infoBarMode != InfoBarShowMode.PERMANENT) {
                hideInfoBar();
            }
        }
    };

    /**
     * Must be called before any show or hide of the info bar, since those use topBar, bottomBar
     * and the icons without null checks. All views are looked up before applyTheme, which reads
     * bottomBarView, okImage, exitImage, logoImage and shareImage. Events are registered after
     * that, so their handlers find the views bound. Returns the same root view it was given.
     */
    public View bindViews(View v) {
        infoBarState = InfoBarState.NOT_VISIBLE;
        topBar = v.findViewById(R.id.cib_top);
        bottomBar = v.findViewById(R.id.cib_bottom);
        playIcon = v.findViewById(R.id.cib_play);
        playIcon.setOnClickListener(this);
        subtitlesIcon = v.findViewById(R.id.cib_subtitles);
        subtitlesIcon.setOnClickListener(this);
        ViewUtils.linkFocus(subtitlesIcon, R.id.cib_bottom_bar);
        // One gesture handler serves two views: the root gets its main touch listener, and the
        // bottom bar gets only the single-tap listener.
        VideoGestureHandler gestureHandler = new VideoGestureHandler(touchListener, gestureGuard, getActivity());
        v.setOnTouchListener(gestureHandler.getMainTouchListener());
        bottomBarView = v.findViewById(R.id.cib_bottom_bar);
        bottomBarView.setOnTouchListener(gestureHandler.getSingleTapTouchListener());
        okImage = v.findViewById(R.id.ok_image);
        okImage.setOnClickListener(this);
        ViewUtils.applyButtonStyle(okImage);
        exitImage = v.findViewById(R.id.exitImage);
        exitImage.setOnClickListener(this);
        ViewUtils.applyButtonStyle(exitImage);
        backImage = v.findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        ViewUtils.applyBackButtonStyle(backImage);
        logoImage = v.findViewById(R.id.logo_image);
        shareImage = v.findViewById(R.id.share_image);
        v.setOnSystemUiVisibilityChangeListener(this);
        applyTheme(v);
        registerEvents();
        // In right-to-left locales, the progress container is forced to left-to-right, so the
        // progress bar keeps the same direction in every locale.
        if (DeviceUtils.isRtl()) {
            v.findViewById(R.id.cib_bottom_progress_container).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Playback starts out as STOPPED, so the seek keys do nothing until a status event
        // arrives.
        playerStatus = PlaybackState.STOPPED;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEvents();
        cancelHideInfoBar();
    }

    public void unregisterEvents() {
        // Lists the same three event types that registerEvents subscribes to; the two lists must
        // change together.
        EventBus.getInstance().unregister(this, ManagerEvent.PLAYER_PROGRESS_CHANGED, ManagerEvent.PLAYER_STATUS_CHANGED,
                ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED);
    }

    public void registerEvents() {
        EventBus.getInstance().register(this, true, ManagerEvent.PLAYER_PROGRESS_CHANGED, ManagerEvent.PLAYER_STATUS_CHANGED,
                ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED);
    }

    /**
     * Themes the overlay buttons and sets their visibility from theme and configuration flags. A
     * single oval drawable, circle, is the background of the back, share and ok buttons, and of
     * the exit button when it is shown. The build type picks the icons: unsupported builds get the
     * menu icon on back and the ok icon on ok, and other builds the reverse pair.
     */
    private void applyTheme(View v) {
        ThemeHelper.applyThemeToChild(v, R.id.channel_hd_capability_img, ThemeConfig.create().setImageResId(R.drawable.icon_quality_hd));
        ThemeHelper.applyThemeToChild(v, R.id.cib_bottom_progress_container, ThemeConfig.create().setBackgroundColorKey("color-player"));
        ThemeHelper.setBackground(bottomBarView, new TopBarWaveDrawable(getActivity()));

        ShapeDrawable searchCircle = new ShapeDrawable(new OvalShape());
        searchCircle.getPaint().setColor(ThemeHelper.resolveColor("color-search"));
        ThemeHelper.applyThemeToChild(v, R.id.cib_search_icon, ThemeConfig.create().setImageResId(R.drawable.search_icon));
        ThemeHelper.setBackground(v.findViewById(R.id.cib_search_icon), searchCircle);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(ThemeHelper.resolveColor("color-player"));
        ThemeHelper.applyThemeToChild(v, R.id.back_image, ThemeConfig.create().setImageResId(DeviceUtils.isUnsupportedBuild()? R.drawable.menu_icon : R.drawable.video_back_icon));
        ThemeHelper.setBackground(v.findViewById(R.id.back_image), circle);
        ThemeHelper.applyThemeToChild(v, R.id.share_image, ThemeConfig.create().setImageResId(R.drawable.content_options_share));
        ThemeHelper.setBackground(v.findViewById(R.id.share_image), circle);

        ThemeHelper.applyTheme(okImage, ThemeConfig.create().setImageResId(DeviceUtils.isUnsupportedBuild()? R.drawable.video_ok_icon : R.drawable.video_menu_icon));
        ThemeHelper.setBackground(okImage, circle);

        ThemeHelper.applyThemeToChild(v, R.id.logo_image, ThemeConfig.create().setImageResId(R.drawable.default_theme_image_logo));
        // The exit button is made visible only on unsupported builds where the theme value
        // playout-button-poweroff is true, which is its default. Elsewhere its visibility stays as
        // the layout set it.
        boolean poweroffThemed = ThemeHelper.getBooleanValue("playout-button-poweroff", true);
        if(DeviceUtils.isUnsupportedBuild() && poweroffThemed) {
            ThemeHelper.applyTheme(exitImage, ThemeConfig.create().setImageResId(R.drawable.power));
            ThemeHelper.setBackground(exitImage, circle);
            exitImage.setVisibility(View.VISIBLE);
        }

        if (ThemeHelper.getBooleanValue("operator-logo", false)) {
            logoImage.setVisibility(View.VISIBLE);
        } else {
            logoImage.setVisibility(View.GONE);
        }

        if (ThemeHelper.getBooleanValue("playout-button-ok", true)) {
            okImage.setVisibility(View.VISIBLE);
        } else {
            okImage.setVisibility(View.GONE);
        }

        // Share needs both the theme flag and the configuration option. Only then does it get its
        // click listener and button style, so a hidden share button never has a listener attached.
        if (ThemeHelper.getBooleanValue("playout-button-share", true)
                && ConfigurationManagerImpl.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
            shareImage.setVisibility(View.VISIBLE);
            shareImage.setOnClickListener(this);
            ViewUtils.applyButtonStyle(shareImage);
        }
        final View searchIcon =  v.findViewById(R.id.cib_search_icon);
        // The search button opens the search dialog only when the search-layout feature is
        // enabled; otherwise it is removed from the layout with GONE.
        if (ThemeHelper.isFeatureEnabled("search-layout")) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchDialogFragment.show(getActivity());
                }
            });
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Seeks to position 0 on a background task. On success it shows the info bar in AUTO mode, so
     * the bar hides again after the delay; a failure is only logged. The remote key translated to
     * 2055 leads here.
     */
    private void playFromStart() {
        BackgroundTask<Boolean> bgTask = new BackgroundTask<Boolean>(() -> seekToStart(), new RestCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean o) {
                onStartPlayed(o);
            }

            public void onStartPlayed(Boolean response) {
                showInfoBar(InfoBarShowMode.AUTO);
                Logger.debug(TAG, "Play from start success");
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.error(TAG, "Play from start failed", t);
            }

        });
        bgTask.execute();
    }

    /**
     * Returns true once seekToPosition returns; any exception it throws leaves this method and
     * reaches the task's failure path.
     */
    private static Boolean seekToStart() throws Exception {
        MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, 0L);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity. The cast failure is rethrown with a message that names
        // the context, and from then on gestures, keys and clicks use mainActivity.
        try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding only marks the bar as not visible and stops the timer, with no hide animation.
        // Showing again opens the bar in AUTO mode, unless the help screen is up.
        if (hidden) {
            infoBarState = InfoBarState.NOT_VISIBLE;
            cancelHideInfoBar();
        } else {
            if (!mainActivity.isHelpShown()) {
                showInfoBar(InfoBarShowMode.AUTO);
            }
        }
    }

    private boolean isFlingControlsShown() {
        return flingControls != null && flingControls.isShown();
    }

    protected void onTouchScroll(int x, int y) {
        mainActivity.startFling(x, y, this);
    }

    protected boolean handleTouch(MotionEvent event) {
        return mainActivity.handleTouch(event);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The XOR has a bit set for each flag that changed. For example, an old value of 0x2 and a
        // new value of 0x0 give a diff of 0x2, and SYSTEM_UI_FLAG_HIDE_NAVIGATION (0x2) is clear
        // in visibility, so this counts as the navigation bar appearing.
        int diff = systemUiFlags ^ visibility;
        systemUiFlags = visibility;
        // This only reacts while the bars are meant to be hidden. If the navigation bar appears
        // then, the info bar comes back too: in AUTO mode if its state was AUTO, and in MANUAL
        // mode otherwise.
        if (!systemUiShown) {
            // TV navigation bar shown?
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                    && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                InfoBarShowMode mode = infoBarState == InfoBarState.AUTO ? InfoBarShowMode.AUTO : InfoBarShowMode.MANUAL;
                showInfoBar(mode);
            }
        }
    }

    /**
     * Does nothing on unsupported builds, and leaves systemUiShown unchanged there. Otherwise
     * flags are applied only when the value actually changes, so the two true calls made by
     * showInfoBar set them once.
     */
    private void setSystemUiShown(boolean shown) {
        if (DeviceUtils.isUnsupportedBuild()) {
            return;
        }
        if (systemUiShown != shown) {
            if (!shown) {
                hideSystemUi();
            } else {
                showSystemUi();
            }
        }
        systemUiShown = shown;
    }

    private void hideSystemUi() {
        if(this.getView() != null) {
            // Immersive sticky mode lets swiped-in bars hide again by themselves. Nothing happens
            // when getView() returns null.
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Drops the hide and immersive flags but keeps the layout-stable and layout-fullscreen flags,
     * so content is laid out the same way whether or not the bars are visible.
     */
    private void showSystemUi() {
        if(this.getView() != null) {
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Sets only the mode and the timer. showInfoBar calls it first and then animates the views.
     */
    protected void showInfoBarFor(InfoBarShowMode mode) {
        switch (mode) {
            case AUTO:
                showAutoInfoBar();
                break;
            case MANUAL:
                showManualInfoBar();
                break;
            case PERMANENT:
                showPermanentInfoBar();
                break;
        }
    }

    protected InfoBarShowMode getInfoBarMode() {
        return infoBarMode;
    }

    /**
     * MANUAL and PERMANENT both cancel a pending auto-hide. They differ only in what
     * hideInfoBarRunnable sees if it is posted again later.
     */
    protected void showManualInfoBar() {
        cancelHideInfoBar();
        infoBarMode = InfoBarShowMode.MANUAL;
    }

    protected void showPermanentInfoBar() {
        cancelHideInfoBar();
        infoBarMode = InfoBarShowMode.PERMANENT;
    }

    /**
     * Each call restarts the full 5-second countdown, because scheduleHideInfoBar cancels before
     * it posts.
     */
    protected void showAutoInfoBar() {
        scheduleHideInfoBar();
        infoBarMode = InfoBarShowMode.AUTO;
    }

    /**
     * Mode and timer are set first, then the system bars are requested visible and both bars are
     * shown. The request for the system bars is repeated when the bottom bar's show animation
     * ends.
     */
    protected void showInfoBar(InfoBarShowMode mode) {
        showInfoBarFor(mode);
        setSystemUiShown(true);
        topBar.show(null);
        bottomBar.show(new HideableRelativeLayout.AnimationEndedCallback() {

            @Override
            public void onAnimationEnded() {
                setSystemUiShown(true);
            }

        });
        infoBarState = mode == InfoBarShowMode.MANUAL ? InfoBarState.MANUAL : InfoBarState.AUTO;
    }

    /**
     * The timer is always cancelled, but the bars are hidden only when fling controls are not
     * showing; otherwise infoBarState keeps its value. The system bars are hidden when the bottom
     * bar's hide animation ends, not immediately.
     */
    protected void hideInfoBar() {
        cancelHideInfoBar();
        if (!isFlingControlsShown()) {
            topBar.hide(null);
            bottomBar.hide(new HideableRelativeLayout.AnimationEndedCallback() {

                @Override
                public void onAnimationEnded() {
                    restoreSystemUi();
                }

            });
            infoBarState = InfoBarState.NOT_VISIBLE;
        }
    }

    private void restoreSystemUi() {
        setSystemUiShown(false);
    }

    /**
     * Restarts the countdown only when the bar is visible and in AUTO mode. A hidden bar, or a
     * MANUAL or PERMANENT one, is left alone.
     */
    public void resetAutoInfoBar() {
        if (infoBarState != InfoBarState.NOT_VISIBLE) {
            if (getInfoBarMode() == InfoBarShowMode.AUTO) {
                showAutoInfoBar();
            }
        }
    }

    /**
     * Acts only on ACTION_DOWN, using the code mapped by RemoteKeyMap, and returns true when it
     * consumes the key. Every matched key except BACK is consumed, even when its action is
     * skipped, such as fast forward while canFastForward is false. BACK is consumed on other
     * builds, and on unsupported builds only when it closes a visible info bar.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int button = RemoteKeyMap.translateKey(keyCode);
            // On a hidden bar, ENTER opens it; on a visible bar, it toggles play/pause.
            if (button == KeyEvent.KEYCODE_ENTER) {
                toggleInfoBar();
                return true;
            } else if (button == 2030) {
                mainActivity.showDashboard();
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                onPlayClicked();
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_RECORD) {
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                if (isPlayingState()) {
                    if (isInfoBarHidden()) {
                        showInfoBar(InfoBarShowMode.MANUAL);
                    } else {
                        rewind();
                    }
                    scheduleHideInfoBar();
                }
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (isPlayingState() && canFastForward()) {
                    if (isInfoBarHidden()) {
                        showInfoBar(InfoBarShowMode.MANUAL);
                    } else {
                        fastForward();
                    }
                    scheduleHideInfoBar();
                }
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (isPlayingState()) {
                    if (isInfoBarHidden()) {
                        showInfoBar(InfoBarShowMode.MANUAL);
                    } else {
                        rewind();
                    }
                    scheduleHideInfoBar();
                }
                return true;
            } else if (button == KeyEvent.KEYCODE_MEDIA_NEXT) {
                if (isPlayingState() && canFastForward()) {
                    if (isInfoBarHidden()) {
                        showInfoBar(InfoBarShowMode.MANUAL);
                    } else {
                        fastForward();
                    }
                    scheduleHideInfoBar();
                }
                return true;
            } else if (button == 2031) {
                togglePlayPause();
                return true;
            } else if (button == 2034) {
                // When the subtitles icon is disabled, this key does nothing, with no message.
                if (subtitlesIcon.isEnabled()) {
                    showTrackSelector(true);
                }
                return true;
            } else if (button == 2055) {
                playFromStart();
                return true;
            } else if (button == 2045) {
                // 2045 passes false and 2044 passes true to showTrackSelector. Both depend on the
                // subtitles icon state from updateSubtitleButton, and both show a localized toast
                // when the icon is disabled.
                if (subtitlesIcon.isEnabled()) {
                    showTrackSelector(false);
                } else {
                    Toast.makeText(getContext(), LocalizationManager.getInstance()
                            .get(TextKey.BEETV_AUDIOS_NOT_AVAILABLE, String.class), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (button == 2044) {
                if (subtitlesIcon.isEnabled()) {
                    showTrackSelector(true);
                } else {
                    Toast.makeText(getContext(), LocalizationManager.getInstance()
                            .get(TextKey.BEETV_SUBTITLES_NOT_AVAILABLE, String.class), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (button == KeyEvent.KEYCODE_BACK) {
                // On builds other than unsupported ones, BACK first lets the fling controls handle
                // it if they are showing, then goes to the dashboard and closes the help screen.
                if (!DeviceUtils.isUnsupportedBuild()) {
                    if (isFlingControlsShown()) {
                        flingControls.handleBack();
                    }
                    mainActivity.showDashboard();
                    mainActivity.hideHelpScreen();
                    return true;
                }

                if (infoBarState != InfoBarState.NOT_VISIBLE) {
                    hideInfoBar();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for PAUSE, PLAY, SEEKING and STOPPED, and true for any other state. So the
     * rewind and fast-forward keys only act in those other states.
     */
    private boolean isPlayingState() {
        switch (playerStatus) {
            case PAUSE:
            case PLAY:
            case SEEKING:
            case STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * A hidden bar opens in MANUAL mode. When the bar is already visible, the same action toggles
     * play/pause instead of closing it.
     */
    protected void toggleInfoBar() {
        if (infoBarState == InfoBarState.NOT_VISIBLE) {
            showInfoBar(InfoBarShowMode.MANUAL);
        } else {
            togglePlayPause();
        }
    }

    private boolean isInfoBarHidden() {
        return infoBarState == InfoBarState.NOT_VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. bindViews attaches this listener to the play, subtitles, ok, exit
        // and back buttons, and applyTheme attaches it to share only when share is shown.
        int viewId = v.getId();
        if (viewId == R.id.cib_play) {
            onPlayClicked();
        } else if (viewId == R.id.cib_record) {
            onRecordClicked();
        } else if (viewId == R.id.cib_subtitles) {
            if (subtitlesIcon.isEnabled()) {
                showTrackSelector(true);
            }
        } else if (viewId == R.id.exitImage) {
            finishActivity();
        } else if (viewId == R.id.back_image) {
            onBackPressed();
        } else if (viewId == R.id.ok_image) {
            togglePlayPause();
        } else if (viewId == R.id.share_image) {
            // Stores the SHARE_BUTTON_PRESSED_KEY flag before the subclass opens its share dialog.
            PreferenceStore preferenceStore = SharedPreferenceStore.create();
            preferenceStore.putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getContext());
            showShareDialog();
        }
    }

    private void onBackPressed() {
        mainActivity.showDashboard();
    }

    abstract void showShareDialog();

    protected View exitImage;

    protected View shareImage;

    /**
     * Ends the host activity. Nothing happens when getActivity() returns null.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected abstract void onPlayClicked();

    protected abstract void onRecordClicked();

    /**
     * Called from progress events and from postProgress, always with the same five values, in the
     * same order as the event getters.
     */
    protected abstract void updatePlaybackInfo(Long progressMillis, Long bufferTime, Long startTime, String start, String end);

    protected abstract void onPlayerStatusChanged(PlaybackState status);

    public abstract void fastForward();

    public abstract void rewind();

    public abstract boolean canFastForward();

    public abstract void refreshContent();

    protected abstract void togglePlayPause();

    public void onAfterSetup() {
    }

    /**
     * Called for advertisement progress events marked as forced.
     */
    abstract void showAdvertisement();

    abstract void hideAdvertisement();

    /**
     * Schedule auto-hide of info bar.
     */
    protected void scheduleHideInfoBar() {
        // Cancelling first leaves at most one hide pending, so each call restarts the full 5000 ms
        // delay.
        cancelHideInfoBar();
        handler.postDelayed(hideInfoBarRunnable, 5000);
    }

    /**
     * Cancel auto-hide of info bar.
     */
    protected void cancelHideInfoBar() {
        // Removing the runnable when nothing is pending has no effect.
        handler.removeCallbacks(hideInfoBarRunnable);
    }

    protected void showMessage(TextKey textKey) {
        // The localized text for the key is shown as a toast with a close control.
        String message = LocalizationManager.getInstance().get(textKey, String.class);
        ToastHelper.showCloseToast(getActivity(), message);
    }

    /**
     * Builds the hand-off data for a fling. The position is included only for content that is not
     * a channel: for example, progressMillis 90000 on a non-channel item gives pos 90000, while a
     * channel gives null. channelId is passed for every content type.
     */
    @Override
    public FlingInfo getFlingContentInfo() {
        if (content == null) {
            return null;
        }
        String contentId = content.getContentId();
        MediaType2 type = content.getContentType();
        Long pos = type != MediaType2.CHANNEL ? progressMillis : null;
        return new FlingInfo(contentId, type, channelId, pos);
    }

    /**
     * Updated only while fling controls are hidden, so once they are showing it keeps its last
     * value, and getFlingContentInfo hands over that position.
     */
    protected long progressMillis = 0;

    /**
     * Holds only the delayed remote requests. clearHistory empties it with
     * removeCallbacksAndMessages(null), so if it were the same Handler as handler, that call would
     * also cancel the auto-hide and any queued progress updates.
     */
    private final Handler seekHandler = new Handler();

    @Override
    public void onEventReceived(ManagerEvent type, Event event) {
        if (type == ManagerEvent.PLAYER_PROGRESS_CHANGED) {
            if (!isFlingControlsShown()) {
                PlayerProgressEvent progressEvent = (PlayerProgressEvent) event;
                this.progressMillis = progressEvent.getProgressMillis();

                updatePlaybackInfo(progressMillis, progressEvent.getBufferTime(), progressEvent.getStartTime(),
                        progressEvent.getStart(), progressEvent.getEnd());
            }
            if (!progressStarted) {
                updateSubtitleButton();
                progressStarted = true;
            }
        } else if (type == ManagerEvent.PLAYER_STATUS_CHANGED) {
            playerStatus = ((PlayerStatusChangedEvent) event).getStatus();
            onPlayerStatusChanged(playerStatus);
            updateSubtitleButton();
        } else if (type == ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED) {
            PlayerProgressChangedEvent adEvent = (PlayerProgressChangedEvent) event;

            if (adEvent.getForced()) {
                showAdvertisement();
            } else {

                // Sets the state and hides both bars directly rather than through hideInfoBar. So
                // the fling check, the timer cancel and the system UI callback do not apply here,
                // and a posted auto-hide can still run later.
                if (infoBarState != InfoBarState.NOT_VISIBLE) {
                    infoBarState = InfoBarState.NOT_VISIBLE;

                    topBar.hide(null);
                    bottomBar.hide(null);
                }

                // Passes the advertisement's skippable flag and time left to the subclass.
                onSeek(adEvent.getCanSkip(), (adEvent.getTimeLeft()));
            }
        }

    }

    /**
     * Enables the track button when there is at least one subtitle track or more than one audio
     * track. For example, one audio track and no subtitles leaves it disabled, while two audio
     * tracks enable it.
     */
    private void updateSubtitleButton() {
        StreamList subtitleStreams = MediaPlayerManager.getInstance().getAvailableSubtitleStreams();
        StreamList audioStreams = MediaPlayerManager.getInstance().getAvailableAudioStreams();
        if ((subtitleStreams != null && !CollectionUtils.isEmpty(subtitleStreams.getTracks())) ||
                (audioStreams != null && audioStreams.getTracks().size() > 1)) {
            subtitlesIcon.showEnabled();
        } else {
            subtitlesIcon.showDisabled();
        }
    }

    /**
     * Moves a progress update onto handler's thread, where updatePlaybackInfo runs with the values
     * captured at call time.
     */
    public void postProgress(final Long progressMillis, final Long bufferTime, final Long startTime, final String start,
                             final String end) {
        handler.post(() -> updateProgress(progressMillis, bufferTime, startTime, start, end));
    }

    private void updateProgress(Long progressMillis, Long bufferTime, Long startTime, String start, String end) {
        updatePlaybackInfo(progressMillis, bufferTime, startTime, start, end);
    }

    public abstract void playContent(PlayConfig content);

    @Override
    public void setLastPosition(final long position, RestCallback<Boolean> restCallback) {
        clearHistory();
        seekHandler.postDelayed(new SeekTask(position, restCallback), 3000);
    }

    @Override
    public void setProgramPosition(final String programId, final long position, RestCallback<Boolean> restCallback) {
        clearHistory();
        seekHandler.postDelayed(new PlayProgramTask(programId, position, restCallback), 3000);
    }

    @Override
    public void setFavorite(String channelId, RestCallback<Boolean> restCallback) {
        clearHistory();
        seekHandler.postDelayed(new SetChannelTask(channelId, restCallback), 3000);
    }

    @Override
    public void clearHistory() {
        seekHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on seekHandler's thread. It starts the channel switch on a background task that has no
     * callback of its own.
     */
    private class SetChannelTask implements Runnable {

        private final String channelId;
        private final RestCallback<Boolean> callback;

        public SetChannelTask(String channelId, RestCallback<Boolean> restCallback) {
            this.channelId = channelId;
            this.callback = restCallback;
        }

        @Override
        public void run() {
            BackgroundTask<Boolean> backgroundTask = new BackgroundTask<Boolean>(this::switchChannel);
            backgroundTask.execute();

            // Success is reported as soon as the switch is started, without waiting for it.
            callback.onSuccess(true);
        }

        private Boolean switchChannel() throws Exception {
            // Requests the channel as CHANNEL content, using the id string exactly as it was
            // received.
            MediaPlayerManager.getInstance().playContent(new ContentRequest(channelId, MediaType2.CHANNEL));
            return true;
        }

    }

    /**
     * Asks the activity to play the program time-shifted from position, in NORMAL start mode.
     */
    private class PlayProgramTask implements Runnable {

        private final String programId;
        private final long position;
        private final RestCallback<Boolean> callback;

        public PlayProgramTask(String programId, long position, RestCallback<Boolean> callback) {
            this.programId = programId;
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void run() {
            MainActivity mainActivity = (MainActivity) PlayerControlsFragment.this.getActivity();
            if (mainActivity != null) {
                mainActivity.playTimeshifted(programId, position, PlayConfig.StartMode.NORMAL);
            }

            // Success is reported even when getActivity() returns null and nothing is played.
            callback.onSuccess(true);
        }
    }

    /**
     * Seeks to an absolute position on a background task. The caller's callback goes to that task,
     * so it receives the real outcome of the seek.
     */
    private class SeekTask implements Runnable {

        private final long position;
        private final RestCallback<Boolean> callback;

        public SeekTask(long position, RestCallback<Boolean> restCallback) {
            this.position = position;
            this.callback = restCallback;
        }

        @Override
        public void run() {
            BackgroundTask<Boolean> bgTask = new BackgroundTask<Boolean>(this::seekToPosition, callback);
            bgTask.execute();
        }

        private Boolean seekToPosition() throws Exception {
            MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, position);
            return true;
        }

    }

    /**
     * Receives the skippable flag and the time left from advertisement events that are not forced.
     */
    abstract void onSeek(boolean canSkip, long skipTime);

    /**
     * Opens the track dialog with listeners that read the stream lists from the player each time
     * they are asked. showSubtitle is passed through to the dialog. A choice is applied to the
     * player first, and stored as a channel preference only while a current channel exists.
     */
    private void showTrackSelector(final boolean showSubtitle) {
        ContentActions.showVideoDialog(getActivity(), new TrackSelectionListener() {
            @Override
            public StreamList getSubtitleStreams() {
                return MediaPlayerManager.getInstance().getAvailableSubtitleStreams();
            }

            @Override
            public StreamList getAudioStreams() {
                return MediaPlayerManager.getInstance().getAvailableAudioStreams();
            }

            @Override
            public void onSubtitleSelected(int sequenceId) {
                // Subtitle
                MediaPlayerManager.getInstance().selectSubtitleStream(sequenceId);
                if (hasChannel()) {
                    applyTrackSelection(TrackType.SUBTITLE, sequenceId);
                }
            }

            @Override
            public void onAudioSelected(int sequenceId) {
                // Audio
                MediaPlayerManager.getInstance().selectAudioStream(sequenceId);
                if (hasChannel()) {
                    applyTrackSelection(TrackType.AUDIO, sequenceId);
                }
            }
        }, showSubtitle);
    }

    private boolean hasChannel() {
        return MediaPlayerManager.getInstance().getCurrentChannel() != null;
    }

    /**
     * Looks up the chosen track by index and saves its language for the current channel, with
     * audio and subtitles each stored in their own slot. If trackLanguage returns null,
     * savePreferences stores nothing.
     */
    private void applyTrackSelection(TrackType type, final int sequenceId) {
        UserChannelInfo channelInfo = MediaPlayerManager.getInstance().getCurrentChannel();
        if (channelInfo == null) {
            return;
        }

        switch (type) {
            case AUDIO:
                // Audio
                String audioLang = trackLanguage(channelInfo, findTrack(sequenceId, MediaPlayerManager.getInstance().getAvailableAudioStreams()));
                savePreferences(channelInfo.getId(), audioLang, null);
                break;
            case SUBTITLE:
                // Subtitle
                if (sequenceId > 0) {
                    String subtitleLang = trackLanguage(channelInfo, findTrack(sequenceId, MediaPlayerManager.getInstance()
                            .getAvailableSubtitleStreams()));
                    savePreferences(channelInfo.getId(), null, subtitleLang);
                }
                break;
        }
    }

    /**
     * Returns early when both languages are null. Otherwise the channel update runs on a
     * background task and does not block the caller.
     */
    private void savePreferences(final Long channelId, final String audio, final String subtitle) {
        if (audio == null && subtitle == null) {
            return;
        }

        BackgroundTask<Void> bgTask = new BackgroundTask<Void>(() -> savePreferencesTask(channelId, audio, subtitle));
        bgTask.execute();
    }

    private static Void savePreferencesTask(final Long channelId, final String audio, final String subtitle) throws Exception {
        // The channel id is sent as its decimal string; for example, 42L becomes "42".
        ChannelManagerImpl.getInstance().updateChannel(String.valueOf(channelId), audio, subtitle);
        Logger.debug(PlayerControlsFragment.class.getSimpleName(), "Language preferences changed: " + audio + ", " + subtitle);
        return null;
    }

    /**
     * A linear search that returns the first track whose getIndex equals streamNo. It returns null
     * when streams is null or no track matches.
     */
    private StreamTrack findTrack(int streamNo, StreamList streams) {
        if (streams != null) {
            for (StreamTrack track : streams.getTracks()) {
                if (track.getIndex() == streamNo) {
                    return track;
                }
            }
        }

        return null;
    }

    /**
     * Returns the track's language only when it differs, ignoring case, from the channel's audio
     * language; for example, "EN" against "en" gives null. The same comparison is used for
     * subtitle tracks.
     */
    private String trackLanguage(UserChannelInfo channelInfo, StreamTrack track) {
        if (track != null && channelInfo != null
                && !track.getLanguage().equalsIgnoreCase(channelInfo.getAudioLanguage())) {
            return track.getLanguage();
        }
        return null;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // nothing to do
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
