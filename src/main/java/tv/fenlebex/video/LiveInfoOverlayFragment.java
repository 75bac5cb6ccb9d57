/*
 * Drives the live TV info overlay shown over the player: a channel and program bar, a side channel
 * list, notifications, a timeshift resume prompt and number-key channel entry. Remote keys
 * (handleKeyEvent), touch gestures and view clicks all lead to a few shared actions:
 * navigateChannel, navigateProgram, onPlayClicked, onRecordClicked, and the showInfoBar and
 * hideInfoBar pair overridden from PlayerControlsFragment. Most lookups against the channel, EPG,
 * content and media managers run in a BackgroundTask, and its RestCallback then updates the views,
 * so the order in which results land is not tied to call order. The central shared state is
 * currentChannel and currentProgram, which describe what is playing, as opposed to the program
 * infoBarHolder displays, plus content, the last PlayConfig that playContent accepted.
 * onCreateView must run before any handler fires, because it builds the views, callbacks and event
 * subscription that onDestroyView later tears down.
 */
package tv.fenlebex.video;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.LayoutDirectionChangedEvent;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.MediaPlayerStateChangedEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ContentSharingIntents;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.keys.KeyCodeMapper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.ChannelNumberSelectionLayout;
import tv.fenlebex.video.layouts.PlaybackProgressController;
import tv.fenlebex.video.layouts.VideoSeekBarLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarRecordIconLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarReminderIconLayout;
import tv.fenlebex.video.notifications.CustomReminderNotificationLayout;
import tv.fenlebex.video.notifications.NotificationsContainerLayout;
import tv.fenlebex.video.notifications.ResumeTimeshiftLayout;
import tv.fenlebex.video.player.ChannelOverlayListener;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fenlebex.video.views.TopBarLineDrawable;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

public class LiveInfoOverlayFragment extends PlayerControlsFragment {

    private static final String TAG = "LiveInfoOverlayFragment";

    private View upImageView;
    private RelativeLayout liveInfoParentLayout;
    private View focusView;
    private TextView channelNameView;
    private View channelHdIcon;
    private ChannelInfoBarRecordIconLayout recordIcon;
    private FullScreenProgressOverlay progressOverlay;

    private View previousShowArrow;
    private View nextShowArrow;

    /**
     * Debounces channel zapping: requestChannelChange clears every pending message on this handler
     * before posting, so only the last request within 500 ms reaches the activity.
     */
    private Handler channelChangeHandler = new Handler();
    /**
     * Channel the bar shows. It is set by showInfoBarFor only when that method gets a non-null
     * channel, and it is read for up and down zapping, timeshift resume and re-announcing the next
     * program.
     */
    private UserChannel currentChannel;
    /**
     * Program the player is on. This differs from infoBarHolder's displayed program, which left
     * and right browsing moves. Several branches compare the two program ids to choose between
     * controlling the current session and starting a timeshifted one.
     */
    private Program currentProgram;

    private NotificationsContainerLayout notificationsContainer;
    /**
     * Built in onCreateView. It holds the displayed channel and program, the progress values and
     * the seek state that most handlers read.
     */
    protected PlaybackProgressController infoBarHolder;

    /**
     * Optional hit tester for taps. When it is null, a tap on a visible bar always hides the bar.
     */
    protected ChannelOverlayListener touchGestureHandler;
    private ChannelListPanel channelInfoList;

    private ResumeTimeshiftLayout resumeTimeshiftLayout;

    /**
     * Program lookup for the most recent zap target. ChannelLoadCallback cancels it before
     * starting a new one, so a slower reply for an earlier channel cannot overwrite the bar.
     */
    private BackgroundTask pendingChannelTask = null;
    /**
     * Both channel callbacks are created in onCreateView, because their slide animation depends on
     * DeviceUtils.isUnsupportedBuild().
     */
    private ChannelLoadCallback upChannelCallback;
    private ChannelLoadCallback downChannelCallback;
    /**
     * Reused for every left and right browse. Each instance carries the slide direction used when
     * its result is shown.
     */
    private ProgramLoadCallback nextProgramCallback = new ProgramLoadCallback(PlaybackProgressController.SlideDirection.ANIMATE_RIGHT);
    private ProgramLoadCallback previousProgramCallback = new ProgramLoadCallback(PlaybackProgressController.SlideDirection.ANIMATE_LEFT);

    private ChannelInfoBarReminderIconLayout reminderIconLayout;
    /**
     * Last state delivered by MEDIA_PLAYER_STATE_CHANGED. The MEDIA_STOP key reads it to detect
     * timeshifted playback.
     */
    private PlayerState playerState = PlayerState.INIT;

    /**
     * Posted on timeshiftHandler when onPlayClicked pauses playback. See onPlayClicked for why the
     * other branches remove it first.
     */
    private Runnable keepInfoBarRunnable = () -> keepInfoBarShown();

    private ChannelNumberSelectionLayout channelNumberSelection;

    /**
     * Used only to post and remove keepInfoBarRunnable.
     */
    private Handler timeshiftHandler = new Handler();

    /**
     * Consumes every touch on the resume prompt. Only ACTION_DOWN resumes, so one tap triggers a
     * single resume even though MOVE and UP events follow it.
     */
    private final View.OnTouchListener timeshiftTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                resumeTimeshift();
            }

            return true;
        }
    };

    /**
     * Handles actions triggered by the channel info list.
     */
    private ChannelListPanel.ChannelListCallback channelInfoListener = new ChannelListPanel.ChannelListCallback() {
        @Override
        public void onCategorySelected(String id, Long categoryId) {
            mainActivity.playChannel(id, null, categoryId, null, PlayConfig.StartMode.NORMAL);
        }

        @Override
        public void onChannelSelected(Program program, long categoryId) {
            ContentActions.playContent(program, categoryId, mainActivity);
        }

        // Returns focus to the overlay and restarts the auto-hide, but only when the bar is still
        // visible. Closing the list over a hidden bar changes nothing else.
        @Override
        public void onClosed() {
            boolean overlayVisible = (infoBarState != InfoBarState.NOT_VISIBLE);
            if (overlayVisible) {
                focusView.requestFocus();
                showAutoInfoBar();
            }
        }

        @Override
        public void onOpened() {
            Logger.debug(TAG, "onChannelInfoListOpened");
            // Opening the list switches the bar to MANUAL and cancels the auto-hide, so the bar
            // stays until it is hidden explicitly.
            infoBarState = InfoBarState.MANUAL;
            cancelHideInfoBar();
        }
    };
    /**
     * Handles actions triggered by the gesture handler's touch listeners (main, bottom bar and channel info list).
     **/
    private VideoGestureHandler.GestureCallbacks gestureListener = new VideoGestureHandler.GestureCallbacks() {
        // While the help screen is up, every tap is ignored, including the list-closing step at
        // the end. With the bar hidden, a tap shows the bar in MANUAL mode and is also passed on
        // for selection. With the bar visible, a tap that selects nothing hides it.
        @Override
        public void onTapRaw(float x, float y) {

            if(((MainActivity) getActivity()).isHelpScreenShown()){
                return;
            }else {
                if (infoBarState == InfoBarState.NOT_VISIBLE) {
                    showInfoBar(InfoBarShowMode.MANUAL);

                    if (touchGestureHandler != null) {
                        touchGestureHandler.selectAtPoint(x, y);
                    }

                } else {
                    if (touchGestureHandler != null) {
                        if (!touchGestureHandler.selectAtPoint(x, y)) {
                            hideInfoBar();
                        }

                    } else {
                        hideInfoBar();
                    }
                }
            }

            // Any tap that reaches this point also closes an open channel list and slides the cast
            // controls out.
            if (channelInfoList.isShown()) {
                channelInfoList.hide();
                hideOverlayBar();
            }
        }

        // Swipe direction is the reverse of channel direction: swiping up moves to the DOWN
        // neighbour, and swiping down moves to the UP neighbour.
        @Override
        public void swipeUp() {
            navigateChannel(Direction.DOWN);
        }

        @Override
        public void swipeDown() {
            navigateChannel(Direction.UP);
        }

        @Override
        public void onLongPressAt(int x, int y) {
            // showAdvertisement and hideAdvertisement are both empty in this class, so this call
            // has no visible effect here.
            hideAdvertisement();
            onTouchScroll(x, y);
        }

        @Override
        public boolean handleTouch(MotionEvent ev) {
            return LiveInfoOverlayFragment.this.handleTouch(ev);
        }

        // Skip backward browses with Direction.RIGHT (fetchNextProgram) and skip forward with
        // Direction.LEFT (fetchPreviousProgram). Both act only while the bar is visible.
        @Override
        public void skipBackward() {
            if (infoBarState != InfoBarState.NOT_VISIBLE) {
                navigateProgram(Direction.RIGHT);
            }
        }

        // The seek gestures are repurposed: seeking backward steps the channel list back, and
        // seeking forward opens the EPG dialog through togglePlayPause.
        @Override
        public void seekBackward() {
            channelInfoList.onBackRequested();
        }

        @Override
        public void seekForward() {
            togglePlayPause();
        }

        @Override
        public void skipForward() {
            if (infoBarState != InfoBarState.NOT_VISIBLE) {
                navigateProgram(Direction.LEFT);
            }
        }

        // Acts only when the reminder icon is enabled and the displayed program differs from the
        // one playing. A program that is airing or has started goes through onPlayClicked; a
        // future one opens its EPG dialog.
        @Override
        public void onSingleTap() {

            if (reminderIconLayout.isEnabled()) {

                Program program = infoBarHolder.getCurrentProgram();

                if (!program.getProgramId().equals(currentProgram.getProgramId())) {

                    if (program.isAiring() || program.hasStarted()) {
                        onPlayClicked();

                    } else {
                        togglePlayPause();
                    }
                }

            }
        }

        @Override
        public void onLongPress2() {
        }
    };
    /**
     * When focus leaves the reminder, the bar drops back from the PERMANENT mode set by
     * focusReminder to MANUAL, and its hide timer restarts.
     */
    private final CustomReminderNotificationLayout.FocusLostListener reminderListener = new CustomReminderNotificationLayout.FocusLostListener() {
        @Override
        public void onFocusLost() {
            infoBarMode = InfoBarShowMode.MANUAL;
            scheduleHideInfoBar();
            focusView.requestFocus();
        }
    };
    /**
     * Digits collected by channelNumberSelection arrive here as one number. The lookup runs in the
     * background, and a null channel (no match) is ignored without feedback.
     */
    private ChannelNumberSelectionLayout.ChannelNumberListener channelNumberSelectedListener = new ChannelNumberSelectionLayout.ChannelNumberListener() {
        @Override
        public void onChannelNumberSelected(int number) {
            new BackgroundTask<>(() -> fetchChannelByNumber(number), new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel result) {
                    handleResult(result);
                }

                public void handleResult(final UserChannel channel) {
                    if (channel != null) {
                        channelInfoList.hide();
                        mainActivity.playChannelById(channel.getChannelId(), PlayConfig.StartMode.NORMAL);
                    }
                }
            }).execute();
        }

        private UserChannel fetchChannelByNumber(int number) throws Exception {
            return ChannelManagerImpl.getInstance().getChannel(number);
        }
    };

    /**
     * Static, so the static getters can measure the play icon without an instance. It holds the
     * most recently created overlay view, and onDestroyView clears it only if it still points at
     * that fragment's own view.
     */
    private static View currentOverlayView;

    /**
     * LEFT and RIGHT browse programs; UP and DOWN change channels.
     */
    private enum Direction {LEFT, UP, RIGHT, DOWN}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View liveInfoOverlayView = inflater.inflate(R.layout.fragment_live_info_overlay, container, false);

        // Gives the base class the inflated layout before this method wires up its own part of it.
        super.bindViews(liveInfoOverlayView);

        // Zapping up slides the bar down and zapping down slides it up. On an unsupported build
        // both use ANIMATE_NONE.
        upChannelCallback = new ChannelLoadCallback(true, DeviceUtils.isUnsupportedBuild());
        downChannelCallback = new ChannelLoadCallback(false, DeviceUtils.isUnsupportedBuild());

        liveInfoParentLayout = liveInfoOverlayView.findViewById(R.id.live_info_parent_layout);
        focusView = liveInfoOverlayView.findViewById(R.id.info_overlay_focus_view);
        notificationsContainer = liveInfoOverlayView.findViewById(R.id.notifications_container);
        resumeTimeshiftLayout = liveInfoOverlayView.findViewById(R.id.resume_timeshift_layout);
        reminderIconLayout = liveInfoOverlayView.findViewById(R.id.cib_reminder_enabled_holder);
        reminderIconLayout.setOnClickListener(this);

        progressOverlay = liveInfoOverlayView.findViewById(R.id.full_screen_progress_overlay);

        ViewUtils.applyLayoutId(reminderIconLayout, R.id.cib_subtitles);
        ViewUtils.showView(notificationsContainer);

        recordIcon = liveInfoOverlayView.findViewById(R.id.cib_record);
        recordIcon.setOnClickListener(this);

        ViewUtils.showViewWithId(playIcon, R.id.cib_record);

        ViewUtils.showViewWithId(recordIcon, R.id.cib_bottom_bar);

        // The channel list works inside the same inflated layout and reports back through
        // channelInfoListener.
        channelInfoList = new ChannelListPanel(channelInfoListener, mainActivity, liveInfoOverlayView);

        // One gesture handler backs three touch listeners: full tap and swipe handling for the
        // overlay and the channel-name flipper, single taps only for the bottom bar, and seek
        // gestures for the channel list.
        VideoGestureHandler gestureHandler = new VideoGestureHandler(gestureListener, gestureGuard, getActivity());

        liveInfoOverlayView.setOnTouchListener(gestureHandler.getMainTouchListener());
        liveInfoOverlayView.findViewById(R.id.cib_bottom_bar).setOnTouchListener(gestureHandler.getSingleTapTouchListener());
        channelInfoList.setTouchListener(gestureHandler.getSeekTouchListener());

        upImageView = liveInfoOverlayView.findViewById(R.id.up_image);
        // The up arrow starts hidden. showInfoBar decides later whether to show it.
        ViewUtils.hideView(upImageView);

        // The left time container starts hidden and the right one shown. Both send clicks to
        // onClick, which turns them into program browsing.
        View leftTimeContainer = liveInfoOverlayView.findViewById(R.id.time_container_left);
        ViewUtils.hideView(leftTimeContainer);
        leftTimeContainer.setOnClickListener(this);

        View rightTimeContainer = liveInfoOverlayView.findViewById(R.id.time_container_right);
        ViewUtils.showView(rightTimeContainer);
        rightTimeContainer.setOnClickListener(this);

        ViewUtils.showView(liveInfoOverlayView.findViewById(R.id.cib_clock_and_search_container));
        ViewUtils.showView(liveInfoOverlayView.findViewById(R.id.bottom_ok_exit_image_container));

        previousShowArrow = liveInfoOverlayView.findViewById(R.id.cib_previous_show_arrow);
        previousShowArrow.setOnClickListener(this);

        ThemedTextView timeStart = liveInfoOverlayView.findViewById(R.id.time_start);
        ThemedTextView timeEnd = liveInfoOverlayView.findViewById(R.id.time_end);

        timeStart.setOnClickListener(this);
        timeEnd.setOnClickListener(this);

        nextShowArrow = liveInfoOverlayView.findViewById(R.id.cib_next_show_arrow);
        nextShowArrow.setOnClickListener(this);

        channelNameView = liveInfoOverlayView.findViewById(R.id.channel_name);
        channelHdIcon = liveInfoOverlayView.findViewById(R.id.channel_hd_capability_img);
        ViewFlipper channelNameFlipper = liveInfoOverlayView.findViewById(R.id.name_view_flipper);
        channelNameFlipper.setOnTouchListener(gestureHandler.getMainTouchListener());

        resumeTimeshiftLayout.setOnTouchListener(timeshiftTouchListener);

        TextView showName1 = liveInfoOverlayView.findViewById(R.id.show_name1);
        TextView showName2 = liveInfoOverlayView.findViewById(R.id.show_name2);
        TextView showDesc = liveInfoOverlayView.findViewById(R.id.show_description);
        TextView startTime = liveInfoOverlayView.findViewById(R.id.progress_time_upper);
        TextView endTime = liveInfoOverlayView.findViewById(R.id.progress_time);

        VideoSeekBarLayout seek = liveInfoOverlayView.findViewById(R.id.seek_bar_layout);

        // The fragment is passed twice as a listener. From here on, infoBarHolder owns the
        // displayed channel and program.
        infoBarHolder = new PlaybackProgressController(getActivity(), seek, this, this, timeStart, timeEnd,
                channelNameFlipper, showName1, showName2, showDesc, startTime, endTime);

        channelNumberSelection = liveInfoOverlayView.findViewById(R.id.channel_number_selection);
        channelNumberSelection.setChannelNumberSelectedListener(channelNumberSelectedListener);
        liveInfoOverlayView.setOnSystemUiVisibilityChangeListener(this);

        applyThemes(liveInfoOverlayView);

        focusView.requestFocus();

        applyTheme(liveInfoOverlayView);
        // Paired with the unregister in onDestroyView(), as the reminder panel's own events are.
        EventBus.getInstance().register(this, subscribedEvents);
        // The overlay starts with no custom reminder shown.
        notificationsContainer.dismissCustomReminder();

        // On unsupported builds the overlay starts with the bar hidden.
        if (DeviceUtils.isUnsupportedBuild()) {
            hideInfoBar();
        }

        // Reminders load once here, and again on every REMINDER_ADDED or REMINDER_REMOVED event.
        loadReminders();

        Rect curveRect = new Rect();
        liveInfoOverlayView.findViewById(R.id.cib_bottom_bar_curve_container).getLocalVisibleRect(curveRect);


        // Set only after the view is fully wired, so the static getters measure a completed
        // layout.
        currentOverlayView = liveInfoOverlayView;


        return liveInfoOverlayView;
    }

    /**
     * Fetches the resume point stored for the channel that the channel manager reports as current,
     * not for currentChannel, and shows the resume prompt with it. A null result and a failure
     * both hide the prompt.
     */
    private void loadTimeshiftHistory() {
        new BackgroundTask<>(new Task<TimeshiftHistory>() {
            @Override
            public TimeshiftHistory run() throws Exception {
                return load();
            }

            public TimeshiftHistory load() throws Exception {
                String channelId = ChannelManagerImpl.getInstance().getCurrentChannel().getChannelId();
                return MediaPlayerManager.getInstance().getTimeshiftHistory(channelId);
            }
        }, new RestCallback<TimeshiftHistory>() {

            @Override
            public void onSuccess(TimeshiftHistory result) {
                handleResult(result);
            }

            public void handleResult(TimeshiftHistory timeshiftHistory) {
                // without a timeshift history record the dialog is hidden
                if (timeshiftHistory == null) {
                    resumeTimeshiftLayout.hide();
                } else {
                    resumeTimeshiftLayout.showHistory(timeshiftHistory);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.error(TAG, e);
                resumeTimeshiftLayout.hide();
            }
        }).execute();
    }

    /**
     * Returns the play icon's leading edge in screen coordinates: the right edge in right-to-left
     * layouts, otherwise the left edge. Returns 0 when no overlay view exists.
     */
    public static int getPlayIconStartX() {
        if (currentOverlayView == null) {
            return 0;
        }

        Rect r = new Rect();
        View v = currentOverlayView.findViewById(R.id.cib_play);

        v.getGlobalVisibleRect(r);

        return DeviceUtils.isRtl() ? r.right : r.left;
    }

    /**
     * Width of the most recent overlay view, or 0 when there is none. getWidth also returns 0
     * before the view has been laid out.
     */
    public static int getOverlayWidth() {
        View v = currentOverlayView;
        if(v == null) {
            return 0;
        }

        return v.getWidth();
    }

    /**
     * Bottom of the play icon's visible area in screen coordinates, or 0 when there is no overlay
     * view.
     */
    public static int getPlayIconBottom() {
        if (currentOverlayView == null) {
            return 0;
        }

        Rect r = new Rect();
        View v = currentOverlayView.findViewById(R.id.cib_play);

        v.getGlobalVisibleRect(r);

        return r.bottom;
    }

    /**
     * Undoes the event registration and the scheduled notification work from onCreateView. The
     * static view is cleared only if it still belongs to this fragment, so a newer overlay's view
     * survives.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this, subscribedEvents);
        notificationsContainer.clearScheduled();
        if (currentOverlayView == getView()) {
            currentOverlayView = null;
        }
    }

    /**
     * The up arrow gets its icon on a player-coloured oval background. The top bar gets a
     * TopBarLineDrawable, and the channel name gets the theme text colour.
     */
    private void applyThemes(View root) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(ThemeHelper.resolveColor("color-player"));
        ThemeHelper.applyTheme(upImageView, ThemeConfig.create().setImageResId(R.drawable.video_up_icon));
        ThemeHelper.setBackground(upImageView, drawable);
        ThemeHelper.applyTheme(previousShowArrow, ThemeConfig.create().setImageResId(R.drawable.cib_previous_show_arrow));
        ThemeHelper.applyTheme(nextShowArrow, ThemeConfig.create().setImageResId(R.drawable.cib_next_show_arrow));
        ThemeHelper.setBackground(root.findViewById(R.id.cib_top_bar), new TopBarLineDrawable(getActivity()));

        ThemeConfig textConfig = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(channelNameView, textConfig);
    }

    /**
     * Only shows or hides the bar's time labels; it does not start or stop playback.
     */
    @Override
    public void setPlaying(boolean isPlaying) {
        if (infoBarHolder != null) {
            infoBarHolder.setTimeLabelsVisible(isPlaying);
        }
    }

    /**
     * Deferred zap target that requestChannelChange posts.
     */
    private class ChannelChangeRunnable implements Runnable {

        private String channelId;

        public ChannelChangeRunnable(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void run() {
            mainActivity.playChannelById(channelId, PlayConfig.StartMode.NORMAL);
        }
    }

    /**
     * Example: three channel-up presses 200 ms apart remove the first two posts, so only the third
     * channel plays, 500 ms after the last press.
     */
    private void requestChannelChange(String channelId) {
        Logger.debug(TAG, "Request channel change");
        channelChangeHandler.removeCallbacksAndMessages(null);
        channelChangeHandler.postDelayed(new ChannelChangeRunnable(channelId), 500L);
    }

    /**
     * With no program, the play icon shows pause and recording is shown as disabled. Otherwise two
     * lookups run in parallel: one decides the play icon and the other refreshes the record icon
     * from the program's channel.
     */
    protected void updateProgramUi(final Program programData) {

        if (programData == null) {
            playIcon.showPause();
            recordIcon.showDisabledIcon();
        } else {
            // Recording options are fetched for the program's channel. Null options or any failure
            // leave the pause icon showing.
            new BackgroundTask<>(() -> fetchRecordingForProgram(programData), new RestCallback<RecordingInfo2>() {
                @Override
                public void onSuccess(RecordingInfo2 result) {
                    handleResult(result);
                }

                public void handleResult(final RecordingInfo2 recordingInfo) {

                    if (recordingInfo != null) {
                        new BackgroundTask<>(() -> isRecordingActive(programData), new RestCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                handleResult(result);
                            }

                            public void handleResult(Boolean isActive) {
                                // The play icon switches to play only when the program is being
                                // recorded and the bar displays the program that is playing. Every
                                // other outcome below shows pause.
                                if (isActive) {
                                    if (currentProgram != null && currentProgram.getProgramId().equals(infoBarHolder.getCurrentProgram().getProgramId())) {
                                        playIcon.showPlay();
                                    } else {
                                        if (programData.isAiring()) {
                                            playIcon.showPause();
                                        } else if (programData.hasStarted()) {
                                            playIcon.showPause();
                                        } else if (programData.isUpcoming()) {
                                            playIcon.showPause();
                                        }
                                    }
                                } else {
                                    playIcon.showPause();
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                playIcon.showPause();
                            }
                        }).execute();
                    } else {
                        playIcon.showPause();
                    }
                }

                private Boolean isRecordingActive(Program programData) throws Exception {
                    return ContentManager.getInstance().isRecording(programData.getProgramId());
                }

                @Override
                public void onFailure(Throwable e) {
                    playIcon.showPause();
                }
            }).execute();

            // Runs alongside the recording lookup, so which one finishes first is not fixed.
            new BackgroundTask<>(() -> fetchChannelForProgram(programData), new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel result) {
                    handleResult(result);
                }

                public void handleResult(UserChannel channel) {
                    recordIcon.checkRecordStatus(channel);
                }
            }).execute();
        }
    }

    private static RecordingInfo2 fetchRecordingForProgram(Program program)
            throws Exception {
        return ContentManager.getInstance().getRecordingOptions(program.getChannelId());
    }

    private static UserChannel fetchChannelForProgram(Program program)
            throws Exception {
        return ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
    }

    /**
     * Refreshes the play and record icons from the channel. showInfoBarFor and showInfoBar both
     * call it.
     */
    private void updateChannelIcons(final UserChannel channel) {
        playIcon.updateFromChannel(channel);
        recordIcon.checkRecordStatus(channel);
    }

    protected void updateTvInfoBar(Long position, Long bufferedPosition, Long duration, String programId) {
        infoBarHolder.updateProgress(position, bufferedPosition, duration, programId);
    }

    /**
     * If the displayed program is the one playing, seeks the current session to an absolute
     * position, on the cast device when its controls are shown. Otherwise the displayed program is
     * selected and started timeshifted at that position, or flung to the cast device instead.
     */
    @Override
    public void seekTo(int jumpToTime) {
        final Program tvProgram = infoBarHolder.getCurrentProgram();

        if (tvProgram.getProgramId().equals(currentProgram.getProgramId())) {
            final int position = jumpToTime;

            // Runs the seek off the main thread. The result is always true and is only logged.
            new BackgroundTask<>(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return load();
                }

                public Boolean load() {
                    if (flingControls != null && flingControls.isShown()) {
                        CastManager.getInstance().jumpToTime(position);
                    } else {
                        MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, position);
                    }

                    return true;
                }
            }, new RestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    handleResult(result);
                }

                public void handleResult(Boolean result) {
                    Logger.debug(TAG, "Player successfully jumped to time: " + result);
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.debug(TAG, "Player failed to jump to time");
                }
            }).execute();

        } else {
            final Program program = tvProgram;
            final Long position = (long) jumpToTime;
            infoBarHolder.setSelectedProgram(program);

            // The task result says whether local playback should start. It is false after a fling
            // to the cast device, so the activity is not also asked to play.
            new BackgroundTask<Boolean>(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return load();
                }

                public Boolean load() {
                    if (flingControls != null && flingControls.isShown()) {
                        // channelId is the field that fetchChannelForContent sets to the selected
                        // category's id.
                        CastManager.getInstance().flingContentToChromecast(new ContentRequest(program.getProgramId(), MediaType2.PROGRAM), position, channelId);

                        return false;
                    }

                    return true;
                }
            }, new RestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    handleResult(result);
                }

                public void handleResult(Boolean shouldPlay) {
                    Logger.debug(TAG, "");
                    if (shouldPlay) {
                        ((MainActivity) getActivity()).playTimeshifted(program.getProgramId(), position, PlayConfig.StartMode.NORMAL);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                }
            }).execute();
        }
    }

    @Override
    public void setVolume(int progress) {
        if (infoBarHolder != null) {
            infoBarHolder.updateSeekTooltip(progress);
        }
    }

    /**
     * Leaves the displayed program. An airing program returns to its channel through
     * playChannelLive; any other goes through playCurrentChannel.
     */
    @Override
    public void stop() {
        if (infoBarHolder != null) {
            Program p = infoBarHolder.getCurrentProgram();

            if (p != null) {
                if (p.isAiring()) {
                    playChannelLive();
                } else {
                    playCurrentChannel();
                }
            } else {
                Logger.debug(TAG, "Current displayed program is null.");
            }
        } else {
            Logger.error(TAG, "TvInfoBarHolder is null");
        }
    }

    /**
     * Plays the displayed program's channel, not currentChannel.
     */
    private void playChannelLive() {
        mainActivity.playChannelById(infoBarHolder.getCurrentProgram().getChannelId(),
                PlayConfig.StartMode.NORMAL);
    }

    /**
     * Plays timeshifted, from position 0, the program that EpgManager.getProgramById returns for
     * currentProgram's id.
     */
    private void playCurrentChannel() {
        new BackgroundTask<>(() -> getCurrentProgramFromEpg(), new RestCallback<Program>() {
            @Override
            public void onSuccess(Program result) {
                handleResult(result);
            }

            public void handleResult(Program program) {
                ((MainActivity) getActivity()).playTimeshifted(program.getProgramId(), 0L, PlayConfig.StartMode.NORMAL);
            }
        }).execute();
    }

    private Program getCurrentProgramFromEpg() throws Exception {
        return EpgManager.getInstance().getProgramById(currentProgram.getProgramId());
    }

    /**
     * Shows the bar if it is hidden, then acts only when isProgramInTimeshiftWindow holds. A
     * displayed program other than the playing one starts timeshifted from 0, and is also flung
     * when casting. Otherwise the play icon's state chooses between resuming and pausing. A failed
     * check is only logged.
     */
    @Override
    protected void onPlayClicked() {

        if (infoBarState == InfoBarState.NOT_VISIBLE) {
            showInfoBar(InfoBarShowMode.MANUAL);
        }

        new BackgroundTask<>(() -> isProgramInTimeshiftWindow(), new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handleResult(result);
            }

            public void handleResult(boolean available) {
                if (!available) {
                    Logger.debug(TAG, "Program is not in timeshift window");
                    return;
                }

                PlaybackState iconState = playIcon.getIconState();

                // The user has browsed to another program, so that program is started instead of
                // the current session being toggled.
                if (!infoBarHolder.getCurrentProgram().getProgramId().equals(currentProgram.getProgramId())) {

                    new BackgroundTask<>(() -> fetchProgram(), new RestCallback<Program>() {
                        @Override
                        public void onSuccess(Program result) {
                            handleResult(result);
                        }

                        public void handleResult(Program program) {
                            ((MainActivity) getActivity()).playTimeshifted(program.getProgramId(), 0L, PlayConfig.StartMode.NORMAL);
                        }
                    }).execute();

                    // The fling runs in its own task, in parallel with the EPG lookup, and its
                    // result is ignored.
                    new BackgroundTask<>(new Task<Object>() {
                        @Override
                        public Object run() {
                            if (flingControls != null && flingControls.isShown()) {
                                CastManager.getInstance().flingContentToChromecast(new ContentRequest(infoBarHolder.getCurrentProgram().getProgramId(),
                                        MediaType2.PROGRAM), null, channelId);
                            }

                            return null;
                        }
                    }, new RestCallback<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                        }
                    }).execute();

                    timeshiftHandler.removeCallbacks(keepInfoBarRunnable);
                    scheduleHideInfoBar();

                } else if (iconState == PlaybackState.PAUSED || iconState == PlaybackState.PAUSE) {
                    // Paused: playback resumes on the cast device or the local player, the
                    // auto-hide restarts and the icons refresh for the displayed program.
                    new BackgroundTask<>(() -> resumePlayer(), new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }

                        public void handleResult(Boolean result) {
                        }
                    }).execute();

                    timeshiftHandler.removeCallbacks(keepInfoBarRunnable);
                    scheduleHideInfoBar();
                    updateProgramUi(infoBarHolder.getCurrentProgram());
                } else if (iconState == PlaybackState.PLAYING || iconState == PlaybackState.PLAY || iconState == PlaybackState.SEEK || iconState == PlaybackState.SEEKING) {

                    // Playing: pausing is done by pausing the cast device or by closing the local
                    // session.
                    if (flingControls != null && flingControls.isShown()) {
                        CastManager.getInstance().pause();
                    } else {
                        MediaPlayerManager.getInstance().closeSession();
                    }

                    updateProgramUi(infoBarHolder.getCurrentProgram());
                    cancelHideInfoBar();
                    // After 5000 ms, keepInfoBarRunnable cancels any pending hide, so the bar
                    // stays up while paused. The other branches remove the runnable first so that
                    // it cannot cancel the hide they schedule.
                    timeshiftHandler.postDelayed(keepInfoBarRunnable, 5000);

                } else {
                    // Any other icon state only restarts the auto-hide.
                    timeshiftHandler.removeCallbacks(keepInfoBarRunnable);
                    scheduleHideInfoBar();
                }
            }

            private Boolean resumePlayer() throws Exception {
                if (flingControls != null && flingControls.isShown()) {
                    CastManager.getInstance().play();
                } else {
                    MediaPlayerManager.getInstance().resumePlayback();
                }

                return true;
            }

            private Program fetchProgram() throws Exception {
                return EpgManager.getInstance().getProgram(infoBarHolder.getCurrentProgram().getProgramId());
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.debug(TAG, "Program is not in timeshift window");
            }
        }).execute();
    }

    /**
     * True only when the displayed program's channel has recording options and the displayed
     * program is being recorded. Both calls reach the content manager from the background task.
     */
    private Boolean isProgramInTimeshiftWindow() throws Exception {
        return ContentManager.getInstance().getRecordingOptions(infoBarHolder.getCurrentProgram().getChannelId()) != null && ContentManager.getInstance().isRecording(infoBarHolder.getCurrentProgram().getProgramId());
    }

    /**
     * The record icon's status chooses between starting an instant recording of the displayed
     * channel and pausing that channel's recordings. While a request runs, the progress overlay
     * shows and the icon is made transparent. Each outcome leaves the overlay hidden and resets
     * the transparency. Any other status only shows the bar.
     */
    @Override
    protected void onRecordClicked() {

        if (infoBarState == InfoBarState.NOT_VISIBLE) {
            showInfoBar(InfoBarShowMode.MANUAL);
        }

        if (recordIcon.getIconStatus() == ChannelInfoBarRecordIconLayout.RecordStatus.RECORD) {
            progressOverlay.show();
            recordIcon.setTransparency();

            new BackgroundTask<>(() -> fetchInstantRecording(), new RestCallback<RecordingItem>() {
                @Override
                public void onSuccess(RecordingItem result) {
                    handleResult(result);
                }

                // A null item means no recording was created. The icon keeps its old state and an
                // instant-record error is shown.
                public void handleResult(final RecordingItem recordingItem) {
                    if (recordingItem != null) {

                        progressOverlay.hide();
                        recordIcon.checkRecordStatus(infoBarHolder.getCurrentChannel());
                        notificationsContainer.refreshLiveRecordings();

                    } else {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                    }

                    recordIcon.resetTransparency();
                }

                // For a RestApiException, a null error list gives a general error, and an error
                // with code 61 gives the instant-record error. Other codes show that message only
                // if the overlay is still visible. Every other exception type maps to its own
                // message.
                public void onFailure(final Throwable error) {

                    if (error instanceof RestApiException) {
                        List<ApiError> errors = ((RestApiException) error).getErrors();

                        if (errors == null) {
                            progressOverlay.hide();
                            showMessage(TextKey.BEETV_GENERAL_ERROR);
                            recordIcon.resetTransparency();
                            return;
                        }

                        for (ApiError apiError : errors) {
                            if (apiError.getCode() == 61) {
                                progressOverlay.hide();
                                showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                                recordIcon.resetTransparency();
                                return;
                            }
                        }

                        if (progressOverlay.getVisibility() == View.VISIBLE) {
                            progressOverlay.hide();
                            showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                        }

                    } else if (error instanceof QuotaExceededException) {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
                    } else if (error instanceof ContentParentallyLockedException) {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE);
                    } else if (error instanceof ContentNotPurchasedException) {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_GENERAL_ERROR);
                    } else {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                    }

                    recordIcon.resetTransparency();
                }
            }).execute();
        } else if (recordIcon.getIconStatus() == ChannelInfoBarRecordIconLayout.RecordStatus.STOP_RECORD) {
            recordIcon.setTransparency();
            progressOverlay.show();

            new BackgroundTask<>(() -> removeRecordings(), new RestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    handleResult(result);
                }

                // Removal reports false when the channel had no recordings, which shows the
                // remove-record error.
                public void handleResult(Boolean recordingRemoved) {
                    if (recordingRemoved) {
                        progressOverlay.hide();
                        recordIcon.checkRecordStatus(infoBarHolder.getCurrentChannel());
                        notificationsContainer.refreshLiveRecordings();
                    } else {
                        progressOverlay.hide();
                        showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }

                    recordIcon.resetTransparency();
                }

                public void onFailure(final Throwable error) {
                    progressOverlay.hide();
                    showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    recordIcon.resetTransparency();
                }
            }).execute();
        }
    }

    /**
     * The instant recording is keyed by the displayed channel's id.
     */
    private RecordingItem fetchInstantRecording() throws Exception {
        return ContentManager.getInstance().scheduleRecording(RecordingType.INSTANT, infoBarHolder.getCurrentChannel().getChannelId());
    }

    /**
     * Pauses each recording listed for the displayed program's channel and returns true if the
     * list had at least one, or false for an empty list. An exception on any item ends the loop
     * and fails the task, and items handled before it stay paused.
     */
    private Boolean removeRecordings() throws Exception {
        boolean result = false;

        for (RecordingItem item : ContentManager.getInstance().getRecordingsForChannel(infoBarHolder.getCurrentProgram().getChannelId())) {
            ContentManager.getInstance().pauseRecording(item.getRecordingId());
            result = true;
        }

        return result;
    }

    /**
     * Progress updates normally go straight to the bar. When the update belongs to the current
     * content (its id equals the programName argument) and carries a program id that differs from
     * currentProgram's, playback has crossed into another program, so that program is fetched
     * first.
     */
    @Override
    protected void updatePlaybackInfo(final Long channelNo, final Long selectedPosition, final Long total, final String programName, final String programId) {

        if (content != null
                && content.getContentId().equals(programName)
                && programId != null
                && currentProgram != null
                && !programId.equals(currentProgram.getProgramId())) {

            new BackgroundTask<>(() -> getProgramById(programId), new RestCallback<Program>() {
                @Override
                public void onSuccess(Program result) {
                    handleResult(result);
                }

                public void handleResult(Program program) {

                    // This is a reference comparison. The bar moves to the new program only if it
                    // was still showing the playing one, so a user browsing other programs is not
                    // pulled back. currentProgram is updated in both cases.
                    if (currentProgram == infoBarHolder.getCurrentProgram()) {
                        infoBarHolder.setSelectedProgram(program);
                        // This checks the previous program's airing state, because currentProgram
                        // is replaced only after this block.
                        if (!currentProgram.isAiring()) {
                            infoBarHolder.showProgram(program, PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                        }
                        updateTvInfoBar(channelNo, selectedPosition, total, programId);
                    }

                    currentProgram = program;
                }
            }).execute();
        } else {
            updateTvInfoBar(channelNo, selectedPosition, total, programId);
        }
    }

    private static Program getProgramById(String programId) throws Exception {
        return EpgManager.getInstance().getProgram(programId);
    }

    /**
     * Runs after the delay set in onPlayClicked; cancelling the hide is all it does.
     */
    private void keepInfoBarShown() {
        cancelHideInfoBar();
    }

    /**
     * Needs a displayed program with a channel id. On FINISHED, the config flag
     * local.SWITCH_TO_LIVE_AFTER_CUTV_ENDS set to true returns to the channel through
     * playChannelLive. A missing or false flag restarts through playCurrentChannel.
     */
    @Override
    protected void onPlayerStatusChanged(final PlaybackState playerStatus) {
        if (playIcon != null
                && infoBarHolder != null
                && infoBarHolder.getCurrentProgram() != null
                && infoBarHolder.getCurrentProgram().getChannelId() != null) {
            playIcon.loadRecordingState(infoBarHolder.getCurrentProgram().getChannelId(), playerStatus);

            if (playerStatus == PlaybackState.FINISHED) {

                Boolean switchToLive = ConfigurationManagerImpl.getInstance().get("local.SWITCH_TO_LIVE_AFTER_CUTV_ENDS", Boolean.class);

                if (switchToLive != null && switchToLive) {
                    playChannelLive();
                } else {
                    playCurrentChannel();
                }
            }
        }
    }

    /**
     * Loads the playing program's image and shares it together with the program. If loading fails,
     * the share still goes ahead without an image. Nothing happens when there is no current
     * program.
     */
    @Override
    void showShareDialog() {
        Program program = this.currentProgram;
        if (program == null) {
            return;
        }

        program.loadImage(null, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                // The image is shared only while the fragment is added; otherwise the loaded image is dropped.
                if (isAdded()) {
                    shareProgram(ShareImageUtils.saveDrawableToUri(drawable, getContext()));
                }
            }

            @Override
            public void onError(Throwable e) {
                shareProgram((Uri) null);
            }
        });
    }

    /**
     * Does nothing in this overlay.
     */
    @Override
    void onSeek(boolean wasTouchSeek, long pos) {
    }

    void onTouchScroll() {
    }

    /**
     * Fast forward and rewind only move the bar's seek position through infoBarHolder.
     */
    @Override
    public void fastForward() {
        infoBarHolder.seekForward();
    }

    @Override
    public void rewind() {
        infoBarHolder.seekBackward();
    }

    @Override
    public boolean canFastForward() {
        // Live playback cannot go past the live edge.
        return infoBarHolder.getCurrentProgram() != null && !infoBarHolder.isLiveEdge();
    }

    /**
     * Recomputes the play and record icons for the displayed program.
     */
    @Override
    public void refreshContent() {
        updateProgramUi(infoBarHolder.getCurrentProgram());
    }

    @Override
    void showAdvertisement() {
        // Live channels carry no advertisement overlay.
    }

    @Override
    void hideAdvertisement() {
    }

    /**
     * Builds a share intent from the playing program and the bar's channel. The read-URI grant
     * lets the chosen app open the saved image. A null intent shows the no-program toast instead.
     */
    private void shareProgram(Uri imageUri) {
        Intent i = ContentSharingIntents.buildProgramShareIntent(currentProgram, currentChannel, imageUri);
        if (i != null) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, null));
        } else {
            Toast.makeText(getContext(), LocalizationManager.getInstance().translate(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the results of left and right browsing. A ProgramNotFoundException is only logged,
     * so the bar keeps its program. Any other failure clears currentProgram and blanks the bar.
     */
    private class ProgramLoadCallback extends RestCallback<Program> {
        private PlaybackProgressController.SlideDirection animationType;

        public ProgramLoadCallback(PlaybackProgressController.SlideDirection animationType) {
            super();
            this.animationType = animationType;
        }

        @Override
        public void onSuccess(Program result) {
            handleResult(result);
        }

        /**
         * Shows the browsed program without changing currentProgram, then refreshes the icons for
         * it.
         */
        public void handleResult(Program program) {
            infoBarHolder.showProgram(program, animationType);
            updateProgramUi(program);
        }

        @Override
        public void onFailure(Throwable e) {
            if (e instanceof ProgramNotFoundException) {
                Logger.debug(TAG, e.getMessage());
            } else {
                currentProgram = null;
                infoBarHolder.setSelectedProgram(null);
                infoBarHolder.showProgram(null, animationType);
                updateProgramUi(null);
            }
        }
    }

    /**
     * Handles up and down zap results. navigateChannel reuses one instance per direction.
     */
    private class ChannelLoadCallback extends RestCallback<UserChannel> {
        private PlaybackProgressController.SlideDirection animationType = PlaybackProgressController.SlideDirection.ANIMATE_NONE;

        public ChannelLoadCallback(boolean moveUp, boolean unsupportedBuild) {
            if (!unsupportedBuild) {
                animationType = moveUp ? PlaybackProgressController.SlideDirection.ANIMATE_DOWN : PlaybackProgressController.SlideDirection.ANIMATE_UP;
            }
        }

        @Override
        public void onSuccess(UserChannel result) {
            handleResult(result);
        }

        /**
         * showInfoBarFor must run first, because it sets currentChannel to the new channel, which
         * requestChannelChange then reads. With a null channel, currentChannel keeps its old value
         * and that channel is requested again.
         */
        public void handleResult(final UserChannel channel) {
            showInfoBarFor(channel);
            requestChannelChange(currentChannel.getChannelId());
            infoBarHolder.setCurrentChannel(channel);

            // only the program request of the latest channel is kept
            if (pendingChannelTask != null) {
                pendingChannelTask.cancel(false);
                pendingChannelTask = null;
            }

            // The fetched program becomes currentProgram, so the bar shows the new channel's
            // program before the debounced playback starts.
            pendingChannelTask = new BackgroundTask<>(() -> fetchChannelProgram(channel), new RestCallback<Program>() {
                @Override
                public void onSuccess(Program result) {
                    handleResult(result);
                }

                public void handleResult(Program program) {
                    currentProgram = program;
                    infoBarHolder.showProgram(currentProgram, animationType);
                }

                @Override
                public void onFailure(Throwable e) {
                    // A cancelled lookup was replaced by a newer zap, so the bar is left for the
                    // newer result.
                    if (e instanceof CancellationException) {
                        return;
                    }

                    currentProgram = null;
                    infoBarHolder.setSelectedProgram(null);
                    infoBarHolder.showProgram(null, animationType);
                }
            });
            pendingChannelTask.execute();
        }

        /**
         * The bar shows the program that getNextProgram returns for the channel.
         */
        private Program fetchChannelProgram(UserChannel channel) throws Exception {
            return EpgManager.getInstance().getNextProgram(channel.getChannelId());
        }
    }

    /**
     * Accepts only CHANNEL and PROGRAM configs, and only when isContentChangeAllowed passes;
     * otherwise the call is ignored. Both branches show the bar in AUTO mode and update the
     * channel and program from parallel lookups whose order of arrival is not fixed.
     */
    @Override
    public void playContent(PlayConfig playConfig) {

        if (isContentChangeAllowed(this.content, playConfig)) {
            switch (playConfig.getContentType()) {
                case CHANNEL: {
                    showInfoBar(InfoBarShowMode.AUTO);

                    // This lookup also stores the selected category id in channelId as a side
                    // effect.
                    new BackgroundTask<>(() -> fetchChannelForContent(playConfig), new RestCallback<UserChannel>() {

                        @Override
                        public void onSuccess(UserChannel result) {
                            handleResult(result);
                        }

                        public void handleResult(final UserChannel userChannel) {
                            // Switching to any channel other than the soft-locked one clears the
                            // lock and broadcasts that change.
                            if (!ParentalControl.matchesLockedTitle(userChannel.getChannelId())) {
                                ParentalControl.clearLockedTitle();
                                EventBus.getInstance().dispatch(ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK);
                            }

                            showInfoBarFor(userChannel);
                            infoBarHolder.setCurrentChannel(userChannel);
                            notificationsContainer.showNextProgram(userChannel);
                        }
                    }).execute();

                    new BackgroundTask<>(() -> fetchCurrentProgram(playConfig), new RestCallback<Program>() {

                        @Override
                        public void onSuccess(Program result) {
                            handleResult(result);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // A failed program lookup blanks the bar and the icons instead of
                            // keeping the previous program.
                            currentProgram = null;
                            infoBarHolder.setSelectedProgram(null);
                            infoBarHolder.showProgram(null, PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                            updateProgramUi(null);
                        }

                        public void handleResult(Program program) {
                            currentProgram = program;

                            infoBarHolder.setSelectedProgram(program);
                            infoBarHolder.showProgram(program, PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                            updateProgramUi(program);
                        }
                    }).execute();

                    // Offers the resume prompt only when switching from one channel config to a
                    // channel with a different id. The first config, or a switch from a program,
                    // skips it.
                    if (content != null && content instanceof ChannelPlayConfig) {
                        if (!content.getContentId().equals(playConfig.getContentId())) {
                            loadTimeshiftHistory();
                        }
                    }

                    break;
                }
                case PROGRAM: {
                    showInfoBar(InfoBarShowMode.AUTO);

                    new BackgroundTask<>(() -> fetchProgramForContent(playConfig), new RestCallback<Program>() {

                        @Override
                        public void onSuccess(Program result) {
                            handleResult(result);
                        }

                        public void handleResult(final Program program) {
                            new BackgroundTask<>(() -> fetchProgramChannel(program), new RestCallback<UserChannel>() {

                                @Override
                                public void onSuccess(UserChannel result) {
                                    handleResult(result);
                                }

                                public void handleResult(final UserChannel userChannel) {
                                    if (!ParentalControl.matchesLockedTitle(userChannel.getChannelId())) {
                                        ParentalControl.clearLockedTitle();
                                        EventBus.getInstance().dispatch(ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK);
                                    }

                                    showInfoBarFor(userChannel);
                                    infoBarHolder.setCurrentChannel(userChannel);
                                    notificationsContainer.showNextProgram(userChannel);
                                }
                            }).execute();

                            // currentProgram and the bar update as soon as the program arrives;
                            // the channel details follow in their own nested lookup.
                            currentProgram = program;

                            infoBarHolder.setSelectedProgram(program);
                            infoBarHolder.showProgram(program, PlaybackProgressController.SlideDirection.ANIMATE_NONE, playConfig);
                            updateProgramUi(program);
                        }

                        private UserChannel fetchProgramChannel(Program program) throws Exception {
                            return ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
                        }
                    }).execute();

                    break;
                }
                default:
                    // Only CHANNEL and PROGRAM are accepted. Anything else throws before
                    // content is updated.
                    throw new IllegalArgumentException(String.format("contentType should be %s or %s",
                            PageSourceType.CHANNEL,
                            PageSourceType.PROGRAM));
            }

            // content is stored only after the switch, so the comparison in the CHANNEL
            // branch still sees the previous config. It is not stored when the default branch
            // throws, or when isContentChangeAllowed rejects the request.
            content = playConfig;
        }
    }

    /**
     * Runs on a background thread and writes channelId, which the cast fling calls read.
     */
    private UserChannel fetchChannelForContent(PlayConfig config) throws Exception {
        channelId = ChannelManagerImpl.getInstance().getSelectedCategory().getId();
        return ChannelManagerImpl.getInstance().getChannel(config.getContentId());
    }

    private static Program fetchCurrentProgram(PlayConfig config) throws Exception {
        return EpgManager.getInstance().getNextProgram(config.getContentId());
    }

    private static Program fetchProgramForContent(PlayConfig config) throws Exception {
        return EpgManager.getInstance().getProgram(config.getContentId());
    }

    /**
     * Allows the change when there is no previous content, when the config is equal, or when the
     * bar is idle. Example: a different config that arrives while infoBarHolder is not idle is
     * dropped.
     */
    private boolean isContentChangeAllowed(PlayConfig content, PlayConfig playConfig) {
        return content == null || content.equals(playConfig) || (infoBarHolder != null && infoBarHolder.isIdle());
    }

    /**
     * Continues only while the activity reports help as shown. The bar is then pinned PERMANENT,
     * help targets are placed once each view is laid out, and closing help returns the bar to
     * MANUAL with a hide timer. All targets are registered on every build, and the sequence passed
     * to the activity picks which ids are walked and in what order.
     */
    public void showHelp() {

        if (!mainActivity.isHelpShown()) {
            return;
        } else {
            showInfoBar(InfoBarShowMode.PERMANENT);

            // Positions come from the views' laid-out bounds, which is why they are registered in
            // whenLaidOut callbacks.
            HelpUtils.whenLaidOut(liveInfoParentLayout, (x, y, width, height) -> {
                addTopHelpTargets(x, y, width, height);
            });

            HelpUtils.whenLaidOut(okImage, (x, y, width, height) -> {
                addRightHelpTargets(x, y, width, height);
            });

            HelpUtils.whenLaidOut(upImageView, (x, y, width, height) -> {
                addLeftHelpTargets(x, y, width, height);
            });

            HelpUtils.whenLaidOut(channelInfoList.getFlipper(), (x, y, width, height) -> {
                addCenterHelpTargets(x, y, width, height);
            });

            ((MainActivity) getActivity()).setChannelListCallback(() -> {
                // When help asks for the channel list, the current channel source is opened.
                showCurrentChannelList();
            });
        }

        // The two sequences differ by build. Each id in them is placed by one of the
        // add...HelpTargets methods below.
        if (DeviceUtils.isUnsupportedBuild()) {
            List<Integer> helpSequence = new ArrayList<>();
            helpSequence.add(508);
            helpSequence.add(509);
            helpSequence.add(511);
            helpSequence.add(512);
            helpSequence.add(513);
            helpSequence.add(510);
            helpSequence.add(514);
            helpSequence.add(515);
            helpSequence.add(516);
            helpSequence.add(517);
            ((MainActivity) getActivity()).setHelpSequence(helpSequence);
        } else {
            List<Integer> helpSequence = new ArrayList<>();
            helpSequence.add(503);
            helpSequence.add(505);
            helpSequence.add(506);
            helpSequence.add(504);
            helpSequence.add(507);
            helpSequence.add(500);
            helpSequence.add(501);
            helpSequence.add(502);
            ((MainActivity) getActivity()).setHelpSequence(helpSequence);
        }

        ((MainActivity) getActivity()).setCloseHelpListener(() -> {
            hideInfoAfterHelp();
        });
    }

    /**
     * Each top target points at the centre of the parent layout. Example: x=0, y=600, width=1920,
     * height=200 gives the point (960, 700).
     */
    private void addTopHelpTargets(int x, int y, int width, int height) {
        HelpUtils.showHelp(((MainActivity) getActivity()), 503, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 504, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 505, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));

        HelpUtils.showHelp(((MainActivity) getActivity()), 508, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 509, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 511, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 512, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 513, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        HelpUtils.showHelp(((MainActivity) getActivity()), 514, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
    }

    /**
     * Anchored at a quarter and at half of the OK image's width, aligned right and placed above
     * it.
     */
    private void addRightHelpTargets(int x, int y, int width, int height) {
        HelpUtils.showHelp(((MainActivity) getActivity()), 506, new HelpConfig(x + width / 4, y + height / 2, true, HelpConfig.HorizontalAlignment.RIGHT, HelpConfig.VerticalPlacement.TOP));
        HelpUtils.showHelp(((MainActivity) getActivity()), 510, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.RIGHT, HelpConfig.VerticalPlacement.TOP));
    }

    /**
     * The integer division happens before the multiplication: width 50 gives 12 * 3 = 36, not 37.
     */
    private void addLeftHelpTargets(int x, int y, int width, int height) {
        HelpUtils.showHelp(((MainActivity) getActivity()), 507, new HelpConfig(x + (width / 4) * 3, y + height / 2, true, HelpConfig.HorizontalAlignment.LEFT, HelpConfig.VerticalPlacement.TOP));
        HelpUtils.showHelp(((MainActivity) getActivity()), 515, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.LEFT, HelpConfig.VerticalPlacement.TOP));
    }

    /**
     * Guarded by isAdded() because getResources() needs an attached fragment, and this runs
     * whenever layout completes. The first two targets sit just below the list title, offset by
     * cil_listview_title_height.
     */
    private void addCenterHelpTargets(int x, int y, int width, int height) {

        if (isAdded()) {
            HelpUtils.showHelp(((MainActivity) getActivity()), 500, new HelpConfig(x + width / 2, getResources().getDimensionPixelSize(R.dimen.cil_listview_title_height) + y, true, HelpConfig.HorizontalAlignment.CENTER));
            HelpUtils.showHelp(((MainActivity) getActivity()), 501, new HelpConfig(x + width, getResources().getDimensionPixelSize(R.dimen.cil_listview_title_height) + y, true, HelpConfig.HorizontalAlignment.LEFT));
            HelpUtils.showHelp(((MainActivity) getActivity()), 502, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
            HelpUtils.showHelp(((MainActivity) getActivity()), 516, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
            HelpUtils.showHelp(((MainActivity) getActivity()), 517, new HelpConfig(x + width / 2, y + height / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        }
    }

    private void showCurrentChannelList() {
        showChannelSource(ChannelListPanel.ChannelSource.CURRENT);
    }

    /**
     * Called when help closes. MANUAL mode plus a scheduled hide replaces the PERMANENT mode that
     * showHelp set.
     */
    private void hideInfoAfterHelp() {
        infoBarMode = InfoBarShowMode.MANUAL;
        scheduleHideInfoBar();
    }

    /**
     * Notifications pause while the fragment is hidden. When it is shown again, the next program
     * of the bar's channel is announced again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            notificationsContainer.pause();
        } else {
            notificationsContainer.resume();
            if (currentChannel != null) {
                notificationsContainer.showNextProgram(currentChannel);
            }
        }
    }

    /**
     * Writes the channel name after its localized number, so number 7 and name News give "7.
     * News"; with no number, only the name is written. A null channel blanks the name and the HD
     * icon but leaves currentChannel unchanged.
     */
    protected void showInfoBarFor(final UserChannel channel) {
        if (channel != null) {
            currentChannel = channel;

            Integer channelNumber = channel.getNumber();
            String numberString = "";

            if (channelNumber != null) {
                numberString = LocalizationManager.getInstance().formatNumber(channelNumber) + ". ";
            }

            channelNameView.setText(numberString + channel.getChannelName());

            channelHdIcon.setVisibility(channel.isHd() ? View.VISIBLE : View.GONE);

            updateChannelIcons(channel);
        } else {
            channelNameView.setText("");
            channelHdIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With the dashboard open, the bar is hidden instead. An open channel list forces MANUAL mode
     * and cancels the auto-hide, whatever mode was requested.
     */
    @Override
    protected void showInfoBar(InfoBarShowMode show) {
        if (mainActivity.isDashboardShown()) {
            hideInfoBar();
        } else {
            if (channelInfoList.isShown()) {
                infoBarMode = InfoBarShowMode.MANUAL;
                infoBarState = InfoBarState.MANUAL;
                show = InfoBarShowMode.MANUAL;
                cancelHideInfoBar();
            }

            FragmentActivity activity = getActivity();

            // Unsupported builds leave the system UI flags alone.
            if (!DeviceUtils.isUnsupportedBuild()) {
                if (activity != null) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            super.showInfoBar(show);

            // The up arrow is hidden only for AUTO showings on unsupported builds. Otherwise it is
            // shown and takes clicks.
            if (!DeviceUtils.isUnsupportedBuild() || show != InfoBarShowMode.AUTO) {
                upImageView.setOnClickListener(this);
                upImageView.setVisibility(View.VISIBLE);
            } else {
                upImageView.setVisibility(View.GONE);
            }

            // With no playing program, the bar and icons are reset to their empty state.
            if (currentProgram == null) {
                infoBarHolder.setSelectedProgram(null);
                infoBarHolder.showProgram(null, PlaybackProgressController.SlideDirection.ANIMATE_NONE);
                updateProgramUi(null);
            }

            if (currentChannel != null) {
                updateChannelIcons(currentChannel);
            }

            notificationsContainer.show();
            notificationsContainer.refreshLiveRecordings();

            // Takes focus only when no list, dashboard or notification needs it.
            if (!(channelInfoList.isShown() || mainActivity.isDashboardShown() || notificationsContainer.isAnyVisible())) {
                focusView.requestFocus();
            }
        }
    }

    /**
     * When the cast controls are visible, they slide out and the base bar is not hidden. Otherwise
     * the bar hides and the up arrow stops taking clicks. Notifications and the channel list close
     * in both cases.
     */
    @Override
    protected void hideInfoBar() {

        if (flingControls != null && flingControls.getVisibility() == View.VISIBLE) {
            hideOverlayBar();
        } else {
            super.hideInfoBar();
            upImageView.setOnClickListener(null);
            focusView.clearFocus();
        }

        notificationsContainer.hide();
        channelInfoList.hide();
    }

    /**
     * Maps the raw key through RemoteKeyMap and then KeyCodeMapper before dispatching. Returns
     * true when the key is consumed. Keys not handled above can still be digit keys, which feed
     * channel number entry.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        int deviceIndependentKeyCode = KeyCodeMapper.map(RemoteKeyMap.translateKey(keyCode));

        // RECORD with a playing program schedules a program recording if the program is upcoming,
        // or a timeshift recording otherwise. The key then falls through to the digit check and
        // counts as consumed only if it maps to a digit.
        if (deviceIndependentKeyCode == KeyEvent.KEYCODE_MEDIA_RECORD && currentProgram != null) {
            if (currentProgram.isUpcoming()) {
                recordProgram(currentProgram);
            } else {
                setTimeshiftRecording(currentProgram);
            }
        } else {
            // The pending channel number is submitted first. After that, an open resume prompt
            // takes priority over toggleInfoBar. ENTER is always consumed.
            if (deviceIndependentKeyCode == KeyEvent.KEYCODE_ENTER) {
                channelNumberSelection.submitIfValid();

                if (resumeTimeshiftLayout.isShowing()) {
                    resumeTimeshift();
                } else {
                    toggleInfoBar();
                }
                return true;
            }

            // Keys that the base class consumes stop here.
            if (super.handleKeyEvent(keyCode, keyEvent)) {
                return true;
            }

            if (deviceIndependentKeyCode == KeyEvent.KEYCODE_MEDIA_RECORD && currentProgram != null) {
                Boolean adoptRecordingEnabled = ConfigurationManagerImpl.getInstance().get("local.ADOPT_RECORDING_ENABLED", Boolean.class);

                if (adoptRecordingEnabled != null && adoptRecordingEnabled) {
                    setTimeshiftRecording(currentProgram);
                }
            } else if (deviceIndependentKeyCode == KeyEvent.KEYCODE_CHANNEL_UP || deviceIndependentKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                closeResumePrompt();
                navigateChannel(deviceIndependentKeyCode == KeyEvent.KEYCODE_CHANNEL_UP ? Direction.UP : Direction.DOWN);
                return true;
            } else if (deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_UP || deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // With the channel list closed, in MANUAL mode UP opens the list and DOWN does
                // nothing; in any other state both keys zap channels. The key is consumed either
                // way.
                if (!channelInfoList.isShown()) {
                    if (infoBarState == InfoBarState.MANUAL) {
                        if (deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            showChannelSource(ChannelListPanel.ChannelSource.CURRENT);
                        }
                    } else {
                        closeResumePrompt();
                        navigateChannel(deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_UP ? Direction.UP : Direction.DOWN);
                    }
                }

                return true;
            } else if (deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // In right-to-left layouts the keys swap: RIGHT browses with Direction.LEFT and
                // LEFT with Direction.RIGHT.
                if (infoBarState != InfoBarState.NOT_VISIBLE) {
                    if (DeviceUtils.isRtl()) {
                        navigateProgram(deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? Direction.LEFT : Direction.RIGHT);
                    } else {
                        navigateProgram(deviceIndependentKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? Direction.RIGHT : Direction.LEFT);
                    }
                }

                closeResumePrompt();
                return true;
            } else if (deviceIndependentKeyCode == KeyEvent.KEYCODE_BACK) {
                // BACK with the bar hidden plays a channel again. Outside timeshifted playback it
                // plays the last selection and consumes the key. During timeshift it plays the
                // current selection, and processing continues below.
                if (infoBarState == InfoBarState.NOT_VISIBLE) {

                    if (!(content instanceof TimeshiftedProgramPlayConfig)) {
                        new BackgroundTask<>(new Task<UserChannelBundle>() {
                            @Override
                            public UserChannelBundle run() throws Exception {
                                return load();
                            }

                            public UserChannelBundle load() throws Exception {
                                return ChannelManagerImpl.getInstance().getLastSelection();
                            }
                        }, new RestCallback<UserChannelBundle>() {
                            @Override
                            public void onSuccess(UserChannelBundle result) {
                                handleResult(result);
                            }

                            public void handleResult(UserChannelBundle channelBundle) {
                                if (channelBundle != null) {
                                    UserChannel lastChannel = channelBundle.getUserChannel();

                                    if (lastChannel != null && mainActivity != null) {
                                        mainActivity.playChannel(lastChannel.getChannelId(), lastChannel.getUid(), null, null, PlayConfig.StartMode.NORMAL);
                                    }
                                }
                            }
                        }).execute();

                        return true;
                    }

                    new BackgroundTask<>(new Task<UserChannelBundle>() {
                        @Override
                        public UserChannelBundle run() throws Exception {
                            return load();
                        }

                        public UserChannelBundle load() throws Exception {
                            return ChannelManagerImpl.getInstance().getCurrentSelection();
                        }
                    }, new RestCallback<UserChannelBundle>() {
                        @Override
                        public void onSuccess(UserChannelBundle result) {
                            handleResult(result);
                        }

                        public void handleResult(UserChannelBundle channelBundle) {
                            if (channelBundle != null) {
                                UserChannel channel = channelBundle.getUserChannel();

                                if (channel != null && mainActivity != null) {
                                    mainActivity.playChannel(channel.getChannelId(), channel.getUid(), null, null, PlayConfig.StartMode.NORMAL);
                                }
                            }
                        }
                    }).execute();
                }

                // When BACK is not consumed above, it closes the list and the resume prompt and
                // still returns false unless it maps to a digit, so the caller also sees it.
                if (channelInfoList.isShown()) {
                    channelInfoList.hide();
                    hideOverlayBar();
                }

                closeResumePrompt();
            } else if (deviceIndependentKeyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                // STOP returns to the channel when the program is not airing, or when the player
                // reports a timeshifted pause or stream.
                if (currentProgram != null
                        && (!currentProgram.isAiring() || playerState == PlayerState.TIMESHIFTED_PAUSE || playerState == PlayerState.TIMESHIFTED_STREAMING)) {
                    mainActivity.playChannelById(currentProgram.getChannelId(), PlayConfig.StartMode.NORMAL);
                }
            } else if (deviceIndependentKeyCode == 2032) {
                // toggles the custom reminder panel
                if (reminderIconLayout.isEnabled()) {
                    if (!notificationsContainer.isCustomReminderVisible()) {
                        showReminderPanel();
                    } else {
                        hideReminderPanel();
                    }
                } else if (notificationsContainer.isCustomReminderVisible()) {
                    hideReminderPanel();
                }

                return true;
            } else if (deviceIndependentKeyCode == 2033) {
                // Goes to the parental lock handling in onBackPressed without consuming the key.
                onBackPressed();
            }
        }

        // Runs for every key not returned above, including RECORD.
        Integer digit = RemoteKeyMap.indexForKey(keyCode);
        if (digit != null) {
            channelNumberSelection.appendDigit(digit);
            return true;
        }

        return false;
    }

    /**
     * With parental control enabled, locks only if the playing content matches the locked title: a
     * channel by its own id, a program by its channel's id. With parental control disabled, it
     * locks hard at once.
     */
    private void onBackPressed() {
        if (ParentalControl.isEnabled()) {
            if (content.getContentType() == MediaType2.CHANNEL) {
                checkChannelParentalLock(content.getContentId());
            } else if (content.getContentType() == MediaType2.PROGRAM) {
                checkProgramParentalLock(content.getContentId());
            }
        } else {
            showParentalLockMessage();
        }
    }

    /**
     * Requires an exact match between the id and the locked title.
     */
    private void checkChannelParentalLock(String id) {
        String lockedTitle = ParentalControl.getLockedTitle();

        if (lockedTitle.equals(id)) {
            showParentalLockMessage();
        }
    }

    /**
     * Locks in HARD mode and confirms with a success toast.
     */
    private void showParentalLockMessage() {
        ParentalControl.lock(ParentalLockEvent.LockType.HARD);

        ToastHelper.showSuccessToast(
                mainActivity,
                LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_MESSAGE, String.class));
    }

    /**
     * Fetches the program so its channel id can be compared with the locked title. A failed lookup
     * is ignored.
     */
    private void checkProgramParentalLock(String id) {
        new BackgroundTask<>(() -> fetchProgramForLock(id), new RestCallback<Program>() {
            @Override
            public void onSuccess(Program result) {
                handleResult(result);
            }

            public void handleResult(Program program) {
                if (program.getChannelId().equals(ParentalControl.getLockedTitle())) {
                    showParentalLockMessage();
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        }).execute();
    }

    private static Program fetchProgramForLock(String id) throws Exception {
        return EpgManager.getInstance().getProgram(id);
    }

    /**
     * Schedules a program recording. On success the overlay switches to its saved state. On
     * failure the error is reported while the overlay is still visible, and only then is the
     * overlay hidden.
     */
    private void recordProgram(final Program program) {
        progressOverlay.show();

        new BackgroundTask<>(new Task<RecordingItem>() {
            @Override
            public RecordingItem run() throws Exception {
                return load();
            }

            public RecordingItem load() throws Exception {
                return ContentManager.getInstance().scheduleRecording(RecordingType.PROGRAM, program.getProgramId());
            }
        }, new RestCallback<RecordingItem>() {
            @Override
            public void onSuccess(RecordingItem result) {
                handleResult(result);
            }

            public void handleResult(RecordingItem recordingItem) {

                if (recordingItem != null) {
                    progressOverlay.showSaved();
                } else {
                    progressOverlay.hide();
                    showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                handleRecordingError(e);
                progressOverlay.hide();
            }
        }).execute();
    }

    private void closeResumePrompt() {

        if (resumeTimeshiftLayout.isShowing()) {
            resumeTimeshiftLayout.hide();
        }
    }

    /**
     * Starts playback at the stored resume point, and captures the history before the prompt is
     * hidden. Synchronously, the hide timer restarts, the activity plays the history's program
     * timeshifted at its time, the prompt closes and the media player switches to currentChannel.
     * In the background, the program is fetched, passed to playContent as a timeshifted config,
     * and flung when casting.
     */
    private void resumeTimeshift() {
        TimeshiftHistory history = resumeTimeshiftLayout.getTimeshiftHistory();

        new BackgroundTask<>(new Task<Program>() {
            @Override
            public Program run() throws Exception {
                return load();
            }

            public Program load() throws Exception {
                return EpgManager.getInstance().getProgram(history.getProgramId());
            }
        }, new RestCallback<Program>() {
            @Override
            public void onSuccess(Program result) {
                handleResult(result);
            }

            public void handleResult(Program result) {
                TimeshiftedProgramPlayConfig config = new TimeshiftedProgramPlayConfig(result.getProgramId(), history.getTime(), PlayConfig.StartMode.NORMAL);

                playContent(config);

                if (flingControls != null && flingControls.isShown()) {
                    CastManager.getInstance().flingContentToChromecast(new ContentRequest(infoBarHolder.getCurrentProgram().getProgramId(),
                            MediaType2.PROGRAM), null, channelId);
                }
            }
        }).execute();

        timeshiftHandler.removeCallbacks(keepInfoBarRunnable);
        scheduleHideInfoBar();

        ((MainActivity) getActivity()).playTimeshifted(history.getProgramId(), history.getTime(), PlayConfig.StartMode.NORMAL);
        resumeTimeshiftLayout.hide();
        MediaPlayerManager.getInstance().switchChannel(currentChannel.getChannelId());
    }

    /**
     * Shows the bar first and opens the list 500 ms later on a new Handler. The post is not kept,
     * so nothing cancels it if the bar is hidden in between.
     */
    public void openChannelSource(final ChannelListPanel.ChannelSource source) {
        showInfoBar(InfoBarShowMode.MANUAL);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showChannelSource(source);
            }
        }, 500L);
    }

    /**
     * An active custom reminder pins the bar PERMANENT, and reminderListener restores MANUAL when
     * focus leaves it. Returns whether a notification took focus.
     */
    private boolean focusReminder() {
        if (notificationsContainer.isCustomReminderActive()) {
            showInfoBar(InfoBarShowMode.PERMANENT);
        }

        return notificationsContainer.focusFirstVisible(reminderListener);
    }

    private void showReminderPanel() {
        notificationsContainer.showCustomReminder();
        focusReminder();
    }

    private void hideReminderPanel() {
        notificationsContainer.hideCustomReminder();
    }

    public void onSeekStarted() {
        infoBarHolder.startSeek();
    }

    /**
     * Stores the final seek position on the current config as its jump time.
     */
    public void onSeekFinished() {
        infoBarHolder.finishSeek();

        if (content != null) {
            content.setJumpToTime(infoBarHolder.getSeekPosition().longValue());
        }
    }

    /**
     * Seeking is allowed only while the bar is idle, the same condition that lets playContent
     * accept a different config.
     */
    public boolean isSeekEnabled() {
        return infoBarHolder.isIdle();
    }

    /**
     * Opens the EPG dialog for the displayed program rather than toggling playback, and needs a
     * program that has an id.
     */
    @Override
    protected void togglePlayPause() {
        if (infoBarHolder.getCurrentProgram() != null && infoBarHolder.getCurrentProgram().getProgramId() != null) {
            PlayerDialogs.showEpgDialog(infoBarHolder.getCurrentProgram(), getActivity());
        }
    }

    /**
     * Shows the bar in AUTO mode if it is hidden, then looks up the neighbouring channel. Results
     * go through the shared callback for that direction.
     */
    private void navigateChannel(Direction direction) {
        if (infoBarState == InfoBarState.NOT_VISIBLE) {
            showInfoBar(InfoBarShowMode.AUTO);
        }

        if (direction == Direction.UP) {
            new BackgroundTask<>(() -> fetchChannelUp(), upChannelCallback).execute();
        } else if (direction == Direction.DOWN) {
            new BackgroundTask<>(() -> fetchChannelDown(), downChannelCallback).execute();
        }
    }

    /**
     * UP uses getChannelByCode and DOWN uses getChannelByName, both called with the current
     * channel's id.
     */
    private UserChannel fetchChannelUp() throws Exception {
        return ChannelManagerImpl.getInstance().getChannelByCode(currentChannel.getChannelId());
    }

    private UserChannel fetchChannelDown() throws Exception {
        return ChannelManagerImpl.getInstance().getChannelByName(currentChannel.getChannelId());
    }

    private void showOverlayBar() {
        if (flingControls != null) {
            flingControls.slideIn();
        }
    }

    private void hideOverlayBar() {
        if (flingControls != null) {
            flingControls.slideOut();
        }
    }

    /**
     * Opening a list cancels the auto-hide, so the bar stays up while the list is in use.
     */
    private void showChannelSource(ChannelListPanel.ChannelSource source) {
        channelInfoList.show(source);
        cancelHideInfoBar();
    }

    /**
     * Browses from the program the bar displays, falling back to currentProgram, and does nothing
     * when there is no playing program. The bar and icons update in the callbacks, and
     * currentProgram stays unchanged.
     */
    private void navigateProgram(Direction direction) {
        if (currentProgram == null) {
            return;
        }

        Program program;
        if (infoBarHolder.getCurrentProgram() != null) {
            program = infoBarHolder.getCurrentProgram();
        } else {
            program = currentProgram;
        }

        if (direction == Direction.RIGHT) {
            final Program displayed = program;
            new BackgroundTask<>(() -> fetchNextProgram(displayed), nextProgramCallback).execute();
        } else if (direction == Direction.LEFT) {
            final Program displayed = program;
            new BackgroundTask<>(() -> fetchPreviousProgram(displayed), previousProgramCallback).execute();
        }
    }

    private static Program fetchNextProgram(Program program) throws Exception {
        // getProgramById returns the program that follows the given one.
        return EpgManager.getInstance().getProgramById(program.getProgramId());
    }

    private static Program fetchPreviousProgram(Program program) throws Exception {
        return EpgManager.getInstance().getPreviousProgram(program.getProgramId());
    }

    /**
     * Schedules a timeshift recording only when the program has none yet; an existing recording
     * makes this a no-op. A failing existence check shows the remove-record error message.
     */
    private void setTimeshiftRecording(final Program program) {

        new BackgroundTask<>(() -> hasNoRecording(program), new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handleResult(result);
            }

            public void handleResult(final Boolean noRecordingYet) {

                if (noRecordingYet) {
                    progressOverlay.show();

                    new BackgroundTask<>(new Task<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            return load();
                        }

                        public Boolean load() throws Exception {
                            ContentManager.getInstance().scheduleRecording(RecordingType.TIMESHIFT, program.getProgramId());
                            return true;
                        }
                    }, new RestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }

                        public void handleResult(Boolean result) {
                            progressOverlay.showSaved();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            progressOverlay.hide();
                            handleRecordingError(e);
                        }

                    }).execute();
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
            }
        }).execute();
    }

    /**
     * Checks existence by fetching the details. RecordingNotFoundException means there is none and
     * gives true. Any other exception propagates to the caller's onFailure.
     */
    private static Boolean hasNoRecording(Program program) throws Exception {
        boolean result;

        try {
            ContentManager.getInstance().getRecordingDetails(program.getProgramId());
            result = false;
        } catch (RecordingNotFoundException e) {
            result = true;
        }

        return result;
    }

    /**
     * For a RestApiException, a null or empty error list shows one message. Otherwise each code 61
     * error shows the message once more, and a still-visible overlay adds one more. recordProgram
     * calls this before hiding the overlay and setTimeshiftRecording calls it after, so the
     * visibility check comes out differently for the two.
     */
    private void handleRecordingError(Throwable e) {
        if (e instanceof RestApiException) {
            List<ApiError> errors = ((RestApiException) e).getErrors();

            if (errors == null || errors.isEmpty()) {
                showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                return;
            }

            for (ApiError apiError : errors) {
                if (apiError.getCode() == 61) {
                    showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            }

            if (progressOverlay.getVisibility() == View.VISIBLE) {
                showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
            }
        } else if (e instanceof QuotaExceededException) {
            showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
        } else {
            showMessage(TextKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView with this same array.
     */
    private static final ManagerEvent[] subscribedEvents = {ManagerEvent.MEDIA_PLAYER_STATE_CHANGED,
            ManagerEvent.REMINDER_ADDED, ManagerEvent.REMINDER_REMOVED, ManagerEvent.RECORDING_STOPPED,
            ManagerEvent.LAYOUT_DIRECTION_CHANGED};

    @Override
    public void onEventReceived(ManagerEvent eventType, Event eventData) {
        super.onEventReceived(eventType, eventData);

        // playerState feeds the MEDIA_STOP check in handleKeyEvent.
        if (eventType == ManagerEvent.MEDIA_PLAYER_STATE_CHANGED) {
            playerState = ((MediaPlayerStateChangedEvent) eventData).getState();
            infoBarHolder.setPlaybackState(playerState);
        } else if (eventType == ManagerEvent.REMINDER_ADDED || eventType == ManagerEvent.REMINDER_REMOVED) {
            loadReminders();
        } else if (eventType == ManagerEvent.RECORDING_STOPPED) {
            RecordingEvent recordingEvent = (RecordingEvent) eventData;

            // Only a stop on the displayed channel refreshes the record icon.
            if (recordingEvent != null && infoBarHolder != null && infoBarHolder.getCurrentChannel() != null) {
                if (recordingEvent.getChannelId().equals(infoBarHolder.getCurrentChannel().getChannelId())) {
                    recordIcon.checkRecordStatus(infoBarHolder.getCurrentChannel());
                }
            }
        } else if (eventType == ManagerEvent.LAYOUT_DIRECTION_CHANGED) {
            // In right-to-left layouts the progress container is kept left-to-right. The back
            // image is mirrored to match, and the icon backgrounds reload for the new direction.
            boolean isRtl = ((LayoutDirectionChangedEvent) eventData).getRightToLeft();

            if (isRtl) {
                View bottomProgressContainer = bottomBar.findViewById(R.id.cib_bottom_progress_container);
                bottomProgressContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            ((FlippableImageView) backImage).setFlipped(isRtl);

            playIcon.updateIcons();
            recordIcon.updateBackground();
            reminderIconLayout.updateBackground();
            subtitlesIcon.updateBackground();
        }
    }

    private void loadReminders() {
        new BackgroundTask<>(() -> fetchReminders(), new RestCallback<List<Reminder>>() {
            @Override
            public void onSuccess(List<Reminder> result) {
                handleResult(result);
            }

            public void handleResult(List<Reminder> reminders) {
                reminderIconLayout.updateReminder(reminders);
            }

            // A failed load passes an empty list, so the icon shows no reminders.
            @Override
            public void onFailure(Throwable e) {
                reminderIconLayout.updateReminder(new ArrayList<Reminder>());
            }
        }).execute();
    }

    private static List<Reminder> fetchReminders() throws Exception {
        return EpgManager.getInstance().getReminders();
    }

    /**
     * The left time container, the start time and the previous arrow browse with Direction.LEFT,
     * and the right-hand counterparts browse with Direction.RIGHT. The reminder icon toggles the
     * custom reminder panel the same way key 2032 does. The up arrow opens the cast controls and
     * the current channel list, and all other views go to the base class.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.time_container_left || viewId == R.id.time_start || viewId == R.id.cib_previous_show_arrow) {
            navigateProgram(Direction.LEFT);
        } else if (viewId == R.id.time_end || viewId == R.id.time_container_right || viewId == R.id.cib_next_show_arrow) {
            navigateProgram(Direction.RIGHT);
        } else if (viewId == R.id.cib_reminder_enabled_holder) {
            if (reminderIconLayout.isEnabled()) {
                if (!notificationsContainer.isCustomReminderVisible()) {
                    showReminderPanel();
                } else {
                    hideReminderPanel();
                }
            } else if (notificationsContainer.isCustomReminderVisible()) {
                hideReminderPanel();
            }
        } else if (viewId == R.id.up_image) {
            showOverlayBar();
            showChannelSource(ChannelListPanel.ChannelSource.CURRENT);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Empty; the theming is done in applyThemes.
     */
    protected void applyTheme (View root) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
