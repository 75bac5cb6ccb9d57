package tv.fenlebex.video;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.BookmarkDeletedEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.LayoutDirectionChangedEvent;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.layouts.BookmarksContainerLayout;
import tv.fenlebex.video.layouts.VODSeekBarLayout;
import tv.fenlebex.video.layouts.infobarbuttons.VodInfoBarBookmarkIconLayout;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fenlebex.widgets.FullScreenTAOverlay;
import tv.fasternet.stb.R;

/**
 * VOD controls overlay: seek bar with bookmark snapping, user and system bookmarks, ad overlay and
 * cast routing.
 */
public abstract class VodInfoOverlay extends PlayerControlsFragment implements View.OnLongClickListener,
        EventListener, BookmarksContainerLayout.OnSeekToBookmarkListener {
    private static final String TAG = VodInfoOverlay.class.getSimpleName();

    protected TextView contentName;
    protected View hdCapabilityImage;

    private VodInfoBarBookmarkIconLayout bookmarkIconLayout;
    private BookmarksContainerLayout bookmarksContainer;

    private FullScreenProgressOverlay progressOverlay;
    private FullScreenTAOverlay taOverlay;

    private List<Bookmark> bookmarks;
    private TreeMap<Integer, Bookmark> bookmarksByTime;
    private long duration;
    private String contentUid;

    /**
     * -1 means no seek is pending. While a seek is pending, updateProgress ignores player reports,
     * so the bar is not pulled back to the old position.
     */
    private long pendingSeekPosition = -1L;

    /**
     * Runs once setLastPosition completes, and re-enables progress updates from the player.
     */
    private final RestCallback<Boolean> seekCallback = new RestCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
            pendingSeekPosition = -1;
        }
    };

    private Bookmark systemBookmark = null;
    /**
     * Counts the two loads, the playlist in playContent and the duration in setDuration. The
     * bookmark index is built when the count reaches two. It is created in playContent, so
     * playContent must run before setDuration.
     */
    private AtomicInteger loadCounter = null;

    protected TextView totalRuntime;
    private long lastTotalRuntime;

    protected VODSeekBarLayout seekBarLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod_info_overlay, container, false);

        super.bindViews(view);

        contentName = view.findViewById(R.id.content_name);
        hdCapabilityImage = view.findViewById(R.id.channel_hd_capability_img);

        bookmarkIconLayout = view.findViewById(R.id.cib_bookmark);
        ViewUtils.setNextFocus(bookmarkIconLayout, R.id.cib_bottom_bar);

        ImageView bookmarkIcon = view.findViewById(R.id.cib_bookmark_icon);
        bookmarkIcon.setOnClickListener(this);
        bookmarkIcon.setOnLongClickListener(this);

        bookmarksContainer = view.findViewById(R.id.bookmarks_container);
        bookmarksContainer.setOnSeekToBookmarkListener(this);

        progressOverlay = view.findViewById(R.id.full_screen_progress_overlay);
        taOverlay = view.findViewById(R.id.full_screen_ta_overlay);

        totalRuntime = view.findViewById(R.id.total_runtime);
        seekBarLayout = view.findViewById(R.id.seek_bar_layout);
        seekBarLayout.setOnSeekListener(this);
        seekBarLayout.setUpperProgressText((TextView) view.findViewById(R.id.progress_time_upper));

        ViewUtils.disableFocus(view.findViewById(R.id.search_image));

        ViewUtils.setNextFocus(playIcon, R.id.cib_bookmark);

        ThemeHelper.applyTheme(contentName, ThemeConfig.create().setTextColorKey("color-text"));
        ThemeHelper.applyTheme(totalRuntime, ThemeConfig.create().setTextColorKey("color-text"));

        return view;
    }

    @Override
    protected void hideInfoBar() {
        super.hideInfoBar();
    }

    @Override
    protected void showInfoBar(InfoBarShowMode infoBarShowMode) {
        super.showInfoBar(infoBarShowMode);
    }

    @Override
    public void registerEvents() {
        super.registerEvents();
        EventBus.getInstance().register(this, true, ManagerEvent.BOOKMARK_DELETED, ManagerEvent.LAYOUT_DIRECTION_CHANGED,
                ManagerEvent.BOOKMARK_ADDED, ManagerEvent.PLAYER_STATUS_CHANGED);
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        EventBus.getInstance().unregister(this, ManagerEvent.BOOKMARK_DELETED, ManagerEvent.LAYOUT_DIRECTION_CHANGED,
                ManagerEvent.BOOKMARK_ADDED, ManagerEvent.PLAYER_STATUS_CHANGED);
    }

    public static String formatDuration(int runtime) {
        return formatTime(runtime, true);
    }

    /**
     * For example, 3725 gives "1:02:05". With trim, 125 gives "02:05", while 3725 still shows
     * hours. Digits follow the app locale.
     */
    public static String formatTime(int runtime, boolean trim) {
        int hours = runtime / 3600;
        int minutes = (runtime % 3600) / 60;
        int seconds = runtime % 60;

        if (trim && hours == 0) {
            return String.format(LocalizationManager.getInstance().getLocale(),
                    "%02d:%02d", minutes, seconds);
        } else {
            return String.format(LocalizationManager.getInstance().getLocale(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    @Override
    protected void onPlayClicked() {
        // Playing or seeking pauses through cast when fling controls are shown, otherwise the
        // session is closed. A paused state resumes in the background.
        PlaybackState status = playIcon.getIconState();
        if (status == PlaybackState.PLAYING ||
                status == PlaybackState.SEEK) {
            if (infoBarState == InfoBarState.NOT_VISIBLE) {
                showInfoBar(InfoBarShowMode.MANUAL);
            }
            // Visible fling controls route playback commands to CastManager instead of the local
            // player.
            if (flingControls != null && flingControls.isShown()) {
                CastManager.getInstance().pause();
            } else {
                MediaPlayerManager.getInstance().closeSession();
            }
        } else if (status == PlaybackState.PAUSED ||
                status == PlaybackState.PAUSE) {
            new BackgroundTask<>(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    if (flingControls != null && flingControls.isShown()) {
                        CastManager.getInstance().play();
                    } else {
                        MediaPlayerManager.getInstance().resumePlayback();
                    }
                    return true;
                }
            }, new RestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Unsupported builds hide the info bar once playback resumes.
                    if (DeviceUtils.isUnsupportedBuild()) {
                        hideInfoBar();
                    }
                }
            }).execute();
        }
    }

    @Override
    protected void onSeek(boolean showSkip, long time) {
        // The overlay is shown once. Later calls only update the skip button and the remaining
        // time.
        if (!taOverlay.isShown()) {
            taOverlay.show();
        }
        if (showSkip) {
            taOverlay.showSkipButton();
        }
        taOverlay.setTimeLeft(time);
    }

    @Override
    protected void hideAdvertisement() {
        if (taOverlay.isShown()) taOverlay.hide();
    }

    /**
     * Applies the report only while no seek is pending and only when it matches the current
     * content.
     */
    protected void updateProgress(Long position, Long runtime, String contentUid) {
        if (pendingSeekPosition == -1L && TextUtils.equals(contentUid, this.contentUid)) {
            // Caching the runtime avoids resetting the seek bar maximum and label on every report.
            if (runtime != null && !runtime.equals(lastTotalRuntime)) {
                lastTotalRuntime = runtime;
                seekBarLayout.setMax(runtime.intValue());
                totalRuntime.setText(formatDuration(runtime.intValue()));
            }

            if (position != null) {
                seekBarLayout.setProgress(position.intValue());
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.info(TAG, "bookmark pressed");
        int viewId = v.getId();
        if (viewId == R.id.cib_bookmark_icon) {
            addUserBookmark();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Logger.info(TAG, "Deleting bookmarks on long click");
        return deleteAllBookmarks();
    }

    /**
     * Deletes every bookmark in the list, stopping at the first exception and reporting the long
     * click as unhandled. Deletions run as background tasks, so only errors raised while queuing
     * them reach this catch.
     */
    private boolean deleteAllBookmarks() {
        if (bookmarks == null) {
            return true;
        }
        for (final Bookmark bookmark : bookmarks) {
            try {
                deleteBookmark(bookmark);
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds a USER bookmark at the seek bar position. The local list is updated later by the
     * BOOKMARK_ADDED event.
     */
    private void addUserBookmark() {
        new BackgroundTask<>(new Task<Bookmark>() {
            @Override
            public Bookmark run() throws Exception {
                return BookmarkManagerImpl.getInstance().addBookmark(content.getContentId(),
                        content.getContentType(), seekBarLayout.getCurrentProgress(),
                        BookmarkCallback.USER);
            }

        }, new RestCallback<Bookmark>() {
            @Override
            public void onSuccess(Bookmark bookmark) {
                // DO NOTHING
            }
        }).execute();
    }

    @Override
    public void seekTo(final int position) {
        if (flingControls != null && flingControls.isShown()) {
            CastManager.getInstance().jumpToTime(position);
        } else {
            MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, position);
        }
    }

    @Override
    public boolean handleKeyEvent(int key, KeyEvent event) {

        final int translatedKey = RemoteKeyMap.translateKey(key);
        // The ad overlay takes every key while shown, and gets the raw key code, not the
        // translated one.
        if (taOverlay.isShown()) {
            return taOverlay.onKeyDown(key, event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Translated key 2032 adds a user bookmark, the same as clicking the bookmark icon.
            if (translatedKey == 2032) {
                addUserBookmark();
                return true;
            } else if (translatedKey == KeyEvent.KEYCODE_MEDIA_STOP) {
                Logger.info(TAG, "Stop detected!");
                // A failed suspend is only logged. The stop key is still consumed.
                try {
                    MediaPlayerManager.getInstance().suspend();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                return true;
            } else if (translatedKey == KeyEvent.KEYCODE_BACK
                    && DeviceUtils.isUnsupportedBuild() && infoBarState == InfoBarState.NOT_VISIBLE) {
                MediaPlayerManager.getInstance().suspend();
                return true;
            }
        }

        return super.handleKeyEvent(key, event);
    }

    @Override
    public void fastForward() {
        skip(SeekDirection.FORWARD);
    }

    @Override
    public void rewind() {
        skip(SeekDirection.REWIND);
    }

    /**
     * Chained skips start from the last target, not the player position, until seekCallback clears
     * pendingSeekPosition. Stored positions are scaled by 1000 for computeSeekPosition and back:
     * position 120 with duration 3600 passes 120000 and 3600000.
     */
    private void skip(SeekDirection seekDirection) {
        long currentPosition = MediaPlayerManager.getInstance().getCurrentPosition();
        if (pendingSeekPosition != -1L) {
            currentPosition = pendingSeekPosition;
        }

        pendingSeekPosition = MediaPlayerManager.getInstance().computeSeekPosition(seekDirection,
                currentPosition * 1000, duration * 1000) / 1000;
        long position = pendingSeekPosition;
        // A skip stops at the first bookmark it would cross. For example, going forward from 100
        // to a target of 180 with a bookmark at 150 shows 150. pendingSeekPosition keeps 180, so
        // the next skip continues from there.
        if (bookmarksByTime != null && !bookmarksByTime.isEmpty()) {
            if (seekDirection == SeekDirection.FORWARD) {
                Integer bookmarkPosition = bookmarksByTime.higherKey((int) currentPosition);
                // If there is a bookmark and it is before the target position:
                if (bookmarkPosition != null && bookmarkPosition < pendingSeekPosition) {
                    position = bookmarkPosition;
                }
            } else {
                Integer bookmarkPosition = bookmarksByTime.lowerKey((int) currentPosition);
                // If there is a bookmark and it is after the target position:
                if (bookmarkPosition != null && bookmarkPosition > pendingSeekPosition) {
                    position = bookmarkPosition;
                }
            }
        }

        seekBarLayout.setProgress((int) position);
        setLastPosition(position, seekCallback);
    }

    @Override
    public boolean canFastForward() {
        return !isAtEnd();
    }

    /**
     * True when the seek bar is within 1 of the runtime. canFastForward uses it to block skipping
     * past the end.
     */
    private boolean isAtEnd() {
        long currentProgress = seekBarLayout.getCurrentProgress();
        return (lastTotalRuntime - currentProgress <= 1);
    }

    protected void playFromStart() {
        playIcon.showPause();
        seekBarLayout.enableSeekBar();
    }

    @Override
    void showAdvertisement() {
        saveSystemBookmark();
    }

    @Override
    protected void onPlayerStatusChanged(final PlaybackState status) {
        if (getActivity() != null) {
            // Icon changes must run on the UI thread. getActivity is null once the fragment is
            // detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.updatePlaybackState(status);
                }
            });
        }

        // Pausing or stopping saves the resume point. Resuming play deletes it, so at most one
        // system bookmark is kept. deleteBookmark ignores null.
        if (status == PlaybackState.PAUSED || status == PlaybackState.STOPPED) {
            saveSystemBookmark();
        } else if (status == PlaybackState.PLAYING) {
            deleteBookmark(systemBookmark);
        }
    }

    @Override
    public void setVolume(int level) {
        // Nothing to do.
    }

    @Override
    public void setPlaying(boolean playing) {
        // Nothing to do.
    }

    @Override
    public void stop() {
        // Nothing to do: VODSeekBarLayout only ever reports seekTo.
    }

    @Override
    public void onAfterSetup() {
        super.onAfterSetup();
        if (playIcon.getIconState() == PlaybackState.PLAYING) {
            saveSystemBookmark();
        }
    }

    /**
     * Saves a SYSTEM bookmark at progressMillis as a resume point. Near the end, no bookmark is
     * saved and systemBookmark is cleared instead. For example, with duration 5400, a limit of 60
     * and progress 5350, the gap of 50 is within the limit.
     */
    private void saveSystemBookmark() {
        if (progressMillis > 0) {
            int systemBookmarkEndLimit = ConfigurationManagerImpl.getInstance()
                    .get("local.SYSTEM_BOOKMARK_END_LIMIT", Integer.class);
            if (duration - progressMillis <= systemBookmarkEndLimit) {
                systemBookmark = null;
                return;
            }
        }

        if (content == null) {
            Logger.error(TAG, "Cannot set auto bookmark: playConfig is null");
            return;
        }
        new BackgroundTask<>(new Task<Bookmark>() {
            @Override
            public Bookmark run() throws Exception {
                return BookmarkManagerImpl.getInstance().addBookmark(content.getContentId(),
                        content.getContentType(), (int) progressMillis, BookmarkCallback.SYSTEM);
            }

        }, new RestCallback<Bookmark>() {
            @Override
            public void onSuccess(Bookmark bookmark) {
                systemBookmark = bookmark;
                Logger.info(TAG, "system bookmark added, time: " + bookmark.getOffset()
                        + " contentUid: " + bookmark.getContentUid());
            }
        }).execute();
    }

    /**
     * The server identifies a bookmark by content, offset and type. The result is ignored. The
     * local list changes only through the BOOKMARK_DELETED event.
     */
    private void deleteBookmark(final Bookmark bookmark) {
        if (bookmark == null || content == null) return;

        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                BookmarkManagerImpl.getInstance().deleteBookmark(content.getContentId(),
                        content.getContentType(), bookmark.getOffset(), bookmark.getType());
                return true;
            }

        }, new RestCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                // DO NOTHING
            }
        }).execute();
    }

    @Override
    public void playContent(PlayConfig playConfig) {
        // Resets per-content state. Only the first SYSTEM bookmark in the playlist is taken. With
        // a null playlist, this call does not add to loadCounter, so the index is not built from
        // the duration alone.
        systemBookmark = null;
        loadCounter = new AtomicInteger();
        contentUid = playConfig.getContentId();
        bookmarks = playConfig.getPlaylist();
        if (bookmarks != null) {
            countLoad();

            for (Bookmark b : bookmarks) {
                if (b.getType() == BookmarkCallback.SYSTEM) {
                    systemBookmark = b;
                    Logger.info(TAG, b.getContentUid() + ", offest: " + b.getOffset()
                            + " ContentUid: " + b.getContentUid());
                    break;
                }
            }
        }
    }

    /**
     * Zeroing lastTotalRuntime makes the next progress report rewrite the total runtime label.
     */
    protected void setDuration(int duration) {
        this.duration = duration;
        lastTotalRuntime = 0;
        seekBarLayout.setMax(duration);
        countLoad();
    }

    /**
     * Only the second call rebuilds the bookmarks. Later calls push the count past 2 and do
     * nothing.
     */
    private void countLoad() {
        if (loadCounter.incrementAndGet() == 2) {
            rebuildBookmarkIndex();
        }
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event e) {
        super.onEventReceived(event, e);
        if (event == ManagerEvent.BOOKMARK_DELETED) {
            final BookmarkDeletedEvent deletedEvent = (BookmarkDeletedEvent) e;
            if (bookmarks != null) {
                Bookmark deleted = CollectionUtils.find(bookmarks, new Predicate<Bookmark>() {

                    @Override
                    public boolean apply(Bookmark object) {
                        return object.getOffset() == deletedEvent.getOffset();
                    }
                });

                if (deleted != null) {
                    bookmarks.remove(deleted);
                }
                rebuildBookmarkIndex();
            }
        } else if (event == ManagerEvent.BOOKMARK_ADDED) {
            final BookmarkAddedEvent addedEvent = (BookmarkAddedEvent) e;
            Bookmark bookmark = addedEvent.getBookmark();
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }

            Integer maxBookmarks = ConfigurationManagerImpl.getInstance()
                    .get("vod.MAX_BOOKMARKS_PER_CONTENT", Integer.class);
            // When the list is full, it is sorted by timestamp, oldest first, and the oldest
            // bookmark is dropped before the new one is added. This sort changes the list order.
            if (bookmarks.size() == maxBookmarks) {
                Collections.sort(bookmarks, new Comparator<Bookmark>() {
                    @Override
                    public int compare(Bookmark lhs, Bookmark rhs) {
                        return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
                    }
                });

                // If list is already full, we replace the oldest one.
                bookmarks.remove(0);
            }
            bookmarks.add(bookmark);
            rebuildBookmarkIndex();
        } else if (event == ManagerEvent.LAYOUT_DIRECTION_CHANGED) {
            LayoutDirectionChangedEvent directionEvent = (LayoutDirectionChangedEvent) e;
            boolean isRTL = directionEvent.getRightToLeft();
            // The progress row stays left-to-right in RTL layouts, so the timeline still advances
            // rightward. Only the back icon is mirrored.
            if (isRTL) {
                bottomBar.findViewById(R.id.cib_bottom_progress_container)
                        .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            ((FlippableImageView) backImage).setFlipped(isRTL);
            playIcon.refreshState();
            subtitlesIcon.updateBackground();
            bookmarkIconLayout.updateBackground();
        } else if (event == ManagerEvent.PLAYER_STATUS_CHANGED) {
            final PlayerStatusChangedEvent statusChangedEvent = (PlayerStatusChangedEvent) e;
            // On unsupported builds, a stopped player returns the user to their live channel.
            if (statusChangedEvent.getStatus() == PlaybackState.STOPPED) {
                if (DeviceUtils.isUnsupportedBuild()) {
                    returnToLiveChannel();
                }
            }
        }
    }

    /**
     * Stops the VOD player first, then fetches the user's channel bundle off the main thread and
     * plays that channel in STB_BACKGROUND mode.
     */
    private void returnToLiveChannel() {
        try {
            MediaPlayerManager.getInstance().stop();

            new BackgroundTask<>(new Task<UserChannelBundle>() {
                @Override
                public UserChannelBundle run() throws Exception {
                    return ChannelManagerImpl.getInstance().getCurrentSelection();
                }

            }, new RestCallback<UserChannelBundle>() {
                @Override
                public void onSuccess(UserChannelBundle result) {
                    mainActivity.playChannel(result.getUserChannel().getChannelId(), result
                            .getUserChannel().getChannelId(), result.getUserChannelCategory()
                            .getId(), null, PlayConfig.StartMode.STB_BACKGROUND);
                }

            }).execute();
        } catch (Exception e1) {
            Logger.error(TAG, e1);
        }
    }

    /**
     * Rebuilds the offset-to-bookmark index used by skip, then redraws the markers. If two
     * bookmarks share an offset, the later one in the list wins. Requires bookmarks and content to
     * be set. It is synchronized because load paths and event callbacks both call it.
     */
    private synchronized void rebuildBookmarkIndex() {
        bookmarksByTime = new TreeMap<>();
        for (Bookmark bookmark : bookmarks) {
            bookmarksByTime.put(bookmark.getOffset(), bookmark);
        }
        bookmarksContainer.setBookmarks(content.getContentType(), bookmarks, duration);
    }

    @Override
    public void onSeekToBookmark(final int position) {
        // The seek bar moves to the bookmark before the player seeks, so the bar reflects it at
        // once.
        seekBarLayout.setProgress(position);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new BackgroundTask<>(new Task<Void>() {
                @Override
                public Void run() throws Exception {

                    MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, position);
                    return null;
                }
            }).execute();
        } else {
            MediaPlayerManager.getInstance().seekToPosition(SeekMode.ABSOLUTE, position);
        }
    }

    @Override
    protected void onRecordClicked() {
        // Do nothing
    }
}
