/*
 * Wraps the Android MediaPlayer as the app's MediaPlayer2, with loading driven by the surface
 * view's lifecycle. prepareStream only records the URL and clears the surface; onSurfacePrepared
 * then attaches the new surface, sets the data source and starts prepareAsync. The platform
 * callbacks onPrepared, onInfo, onError, onCompletion and onSeekComplete are passed on to the
 * manager's PlaybackListener. While playing, a dedicated HandlerThread posts a progress update
 * every second; pause, stop, reset, release, error and completion cancel it. Audio and subtitle
 * lists use getTrackInfo indexes as track ids, and on non-STB devices video size changes refit the
 * surface view inside the screen.
 */
package com.mimetec.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LayoutDirection;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.mimetec.hisubtitles.SubtitleHook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.i18n.TranslationKey;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.StreamTimer;
import tv.fenlebex.library.managers.media.impl.player.NativeMediaPlayer;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmTechnology;
import tv.fenlebex.library.managers.media.impl.player.drm.VerimatrixDrmFetcher;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.Logger;

public class MimetecMediaPlayer  extends MediaPlayer implements  MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer2,
        NativeSurfaceView.SurfaceListener {


    private static final String TAG = "NativeMediaPlayer";
    /**
     * Receives prepared, playing, error, completion, seek and progress events from this player.
     */
    private final PlaybackListener managerCallBack;
    /**
     * Reset in prepareStream and asked to log elapsed time when the first video frame renders.
     */
    private final StreamTimer timeLogger;
    /**
     * Bound to the HandlerThread started in the constructor; release quits its looper, which ends
     * that thread.
     */
    private final Handler progressHandler;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Self-rescheduling loop: each run notifies the manager, then calls progressUpdater, which
     * reposts only while isPlaying is true, so the loop stops by itself once playback stops.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (managerCallBack != null) {
                managerCallBack.updateProgress();
            }
            progressUpdater();
        }
    };
    /**
     * Stays false when the device lookup throws; when true, onVideoSizeChanged leaves the surface
     * layout untouched.
     */
    private boolean isSTB;

    /**
     * URL waiting for onSurfacePrepared; non-null means a preparation is pending. Cleared by stop,
     * release and reset, and once the data source has been set.
     */
    private String urlToPlayAfterPrepare = null;

    private final NativeSurfaceView _surfaceView;

    /**
     * Bound to the application's main looper so the subtitle reset runs on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Set true in onSurfacePrepared right after prepareAsync is issued; cleared by stop, release,
     * reset and prepareStream, and also writable through setPrepared.
     */
    private boolean isPrepared;

    private SubtitleHook subtitleHook;

    /**
     * The surface listener is registered last, so surface callbacks can only arrive once the
     * handlers, timer and subtitle hook exist.
     */
    public MimetecMediaPlayer (PlaybackListener managerCallBack, NativeSurfaceView nativeSurfaceView, SurfaceView subsSurfaceView,
                               int screenWidth, int screenHeight) {
        super();
        try {
            // Either STB type counts; if getCurrentDevice throws, the flag keeps its default
            // false.
            isSTB =  (DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() == DeviceType.ANDROID_STB
                    || DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() ==  DeviceType.STB);
        } catch (RestApiException | NoUserLoggedInException | DeviceNotFoundException e) {
            Logger.error(TAG, e);
        }
        // A separate thread keeps the one-second progress posts off the caller's thread.
        HandlerThread progressHandlerThread = new HandlerThread(NativeMediaPlayer.class.getName());
        progressHandlerThread.start();
        progressHandler = new Handler(progressHandlerThread.getLooper());
        this.managerCallBack = managerCallBack;
        isPrepared = false;
        // Stream type is set before any prepare call, as the platform requires.
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        setOnPreparedListener(this);
        setOnSeekCompleteListener(this);
        setOnErrorListener(this);
        setOnInfoListener(this);
        setOnVideoSizeChangedListener(this);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        timeLogger = new StreamTimer();
        _surfaceView = nativeSurfaceView;
        mainHandler = new Handler(InitializationManager.getInstance().getContext().getMainLooper());
        subtitleHook = new SubtitleHook(this);
        subtitleHook.setSubtitlesSurfaceView(subsSurfaceView);
        _surfaceView.setSurfaceListener(this);
    }

    @Override
    public void initDrm(String url) {
        // DRM data is fetched only when the flag is present and true; a missing value (null) skips
        // it.
        Boolean drmSupported = ConfigurationManagerImpl.getInstance().get("local.NATIVE_PLAYER_DRM_SUPPORT", Boolean.class);
        if (drmSupported != null && drmSupported) {
            String mac;
            try {
                // Colons are stripped, so "0A:1B" becomes "0A1B".
                mac = DeviceManagerImpl.getInstance().getEthernetMac().replaceAll(":", "");
            } catch (IOException e) {
                // If the MAC cannot be read, neither DRM fetch is started.
                ExceptionUtils.printRootCauseStackTrace(e);
                return;
            }
            // Two independent background fetches are started, one per technology; initDrm returns
            // before either finishes.
            getDrmData(url, mac, DrmTechnology.VMX_OTT.name());
            getDrmData(url, mac, DrmTechnology.VMX_IPTV.name());
        }
    }

    /**
     * Runs the fetch on a BackgroundTask; any exception from the fetch reaches onFailure and is
     * only logged, so playback is not told of DRM failures.
     */
    private void getDrmData(String drmUrl, String macAddress, String technology) {
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                Logger.debug(TAG, "Attempting to fetch DRM data for " + technology);
                VerimatrixDrmFetcher.fetchVerimatrixDrmData(drmUrl, macAddress, technology);
                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                Logger.debug(TAG, "Grant DRM data called successful");
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.error(TAG, t);
            }
        }).execute();
    }

    @Override
    public void play() {
        // Guarded so a second play while playing neither restarts playback nor starts a second
        // progress loop.
        if (!isPlaying()) {
            // add listener for ending file
            setOnCompletionListener(this);
            // check if native surface is supported, if it is set the display
            if (_surfaceView != null) {
                setDisplay(_surfaceView.getHolder());
            }
            super.start();
            // Called after start so isPlaying is true and the first progress update is posted one
            // second later.
            progressUpdater();
        }

    }

    @Override
    public void pause() {
        // Pending progress posts are cancelled before pausing so no update fires while paused.
        removeCallsInHandler();
        super.pause();
    }

    @Override
    public void resume() {
        // Delegates to play, which reattaches the display and restarts the progress loop.
        play();
    }

    /**
     * Moves the playhead to the specified time.
     *
     * @param pos           The position to jump to
     * @param totalDuration maximum value (duration) of the current video
     */
    @Override
    public void seekTo(long pos, long totalDuration) {
        // totalDuration is only logged; the decision uses the player's own duration.
        int actualDuration = getDuration();
        Logger.debug(TAG, "seek: " + pos + "    totalDuration: " + totalDuration + "    actualDuration: " + actualDuration);

        // if stream was stopped, we cannot do seek.
        if (actualDuration < 0) {
            Logger.debug(TAG, "Duration returned below zero, cannot do seek");
            return;
        }

        Logger.debug(TAG, "seek to " + pos);
        // The position is cast to int milliseconds for the platform seek; onSeekComplete then
        // calls start, so a seek made while paused resumes playback.
        seekTo((int) pos);
    }

    @Override
    public void stop() {
        Logger.debug(TAG, "stop called");
        setOnCompletionListener(null);
        // Clearing the pending URL means a late onSurfacePrepared logs an error instead of loading
        // a stream that was stopped.
        isPrepared = false;
        urlToPlayAfterPrepare = null;
        removeCallsInHandler();
        super.stop();
    }

    @Override
    public void release() {
        Logger.warn(TAG, "release called");
        isPrepared = false;
        urlToPlayAfterPrepare = null;
        removeCallsInHandler();
        // Callbacks are removed first; after the looper quits, this object can no longer post
        // progress.
        progressHandler.getLooper().quit();
        subtitleHook.release();
        super.release();
    }

    @Override
    public synchronized void reset() {
        Logger.info(TAG, "Reset called");
        isPrepared = false;
        urlToPlayAfterPrepare = null;
        removeCallsInHandler();
        // The subtitle reset is queued on the main thread and may run after super.reset below has
        // returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                subtitleHook.reset();
            }
        });
        super.reset();
        // After the platform reset, the surface holder is detached too.
        setDisplay(null);
    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public synchronized void prepareStream(String url, ProtocolStack protocolStack, PlaybackListener listener) {
        isPrepared = false;
        boolean isAlreadyPreparingSurface = (urlToPlayAfterPrepare != null);

        // always sets url, so that we do not loose one if we receive many prepareStream commands
        urlToPlayAfterPrepare = url;
        Logger.info(TAG, "prepareStream " + url + ", isAlreadyPreparingSurface ? " + isAlreadyPreparingSurface);
        // The player is detached from the old surface before the view's surface is cleared.
        setDisplay(null);
        setSurface(null);
        _surfaceView.clearSurface();

        if (!isAlreadyPreparingSurface) {
            _surfaceView.setSurfaceListener(this);
        }
        // Restarts the timer that onInfo logs at first render.
        timeLogger.reset();
    }

    @Override
    public void onSurfacePrepared() {
        Logger.info(TAG, "onSurfacePrepared");

        try {
            if (urlToPlayAfterPrepare != null) {
                // Local copy so the field can be cleared only after every step has succeeded.
                String urlToPlayAfterPrepare = this.urlToPlayAfterPrepare;
                Logger.info(TAG, "onSurfacePrepared calling setDataSource " + urlToPlayAfterPrepare);
                setSurface(_surfaceView.getSurface());
                setDataSource(urlToPlayAfterPrepare);
                subtitleHook.prepare();
                prepareAsync();
                isPrepared = true;
                this.urlToPlayAfterPrepare = null;
            } else {
                Logger.error(TAG, "cannot set data source to play url, since url is null!");
            }
        } catch (IOException | IllegalStateException e) {
            Logger.error(TAG, e);
            managerCallBack.onPlayerError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        // The listener is removed so later surface events no longer reach this player.
        _surfaceView.clearSurfaceListener();
        MediaPlayerManager.getInstance().fastForward();
    }

    @Override
    public void onSurfaceCreated() {
        // Calls the platform setDisplay directly with the view's holder.
        super.setDisplay(_surfaceView.getHolder());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.info(TAG, "MediaPlayer prepared...");
        // Subtitles are switched off after the hook is prepared, so playback starts with no
        // subtitle track selected.
        subtitleHook.prepare();
        turnOffSubtitles();
        managerCallBack.onPrepared();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        removeCallsInHandler();
        managerCallBack.onPlayerError(this, what, extra);
        // Returning true marks the error as handled, so the platform does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.info(TAG, "MediaPlayer onCompletion...");
        removeCallsInHandler();
        managerCallBack.onPlaybackCompleted();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.info(TAG, "MediaPlayer onSeekComplete...");
        managerCallBack.onSeekComplete();
        Logger.info(TAG, "MediaPlayer onSeekComplete resuming playout via start...");
        // Playback restarts after every completed seek.
        start();
    }

    @Override
    public int getCurrentPosition() {

        return super.getCurrentPosition();
    }

    @Override
    public StreamList getAvailableAudioStreams() {
        try {
            List<StreamTrack> streamInfos = new ArrayList<>();
            TrackInfo[] info = getTrackInfo();

            for (int i = 0; i < info.length; i++) {
                if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    Logger.debug(TAG, "getAvailableAudioStreams found audio: " + info[i]);
                    StreamTrack streamInfo = new StreamTrack(info[i].getLanguage(), i);
                    streamInfos.add(streamInfo);
                }
            }
            Logger.debug(TAG, "getAvailableAudioStreams size: " + streamInfos.size());

            // Returns null unless there are at least two audio tracks. Each StreamTrack id is the
            // track's index in getTrackInfo, which is what changeAudioStream passes to
            // selectTrack.
            if (streamInfos.size() > 1) {
                int selectedAudioTrackId = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // for some reason, selected track starts with 1
                    selectedAudioTrackId = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)-1;
                }
                if (selectedAudioTrackId < 0) {
                    selectedAudioTrackId = 0;
                }
                return new StreamList(selectedAudioTrackId, streamInfos);
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }

        return null;
    }

    @Override
    public void changeAudioStream(int indexId) {
        Logger.debug(TAG, "changeAudioStream " + indexId);
        // indexId is a getTrackInfo index taken from a StreamTrack id.
        selectTrack(indexId);
    }

    public StreamList getAvailableVideoStreams() {
        // Always null, so no video track choice is offered.
        return null;
    }

    @Override
    public StreamList getAvailableSubtitleStreams() {
        try {
            List<StreamTrack> streamInfos = new ArrayList<>();
            TrackInfo[] info = getTrackInfo();

            StreamTrack noSubtitleChoice = new StreamTrack(LocalizationManager.getInstance().translate(TranslationKey.BEETV_SUBTITLES_DISABLE_SUBTITLES_CHOICE.getKey()), -1);
            streamInfos.add(noSubtitleChoice);
            for (int i = 0; i < info.length; i++) {
                if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ||
                        info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    Logger.debug(TAG, "getAvailableSubtitleStreams found subtitle: " + info[i]);
                    StreamTrack streamInfo = new StreamTrack(info[i].getLanguage(), i);
                    streamInfos.add(streamInfo);
                }
            }
            Logger.debug(TAG, "getAvailableSubtitleStreams size: " + (streamInfos.size() - 1));
            if (streamInfos.size() > 1) {
                int selectedSubtitleTrack = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    selectedSubtitleTrack = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
                }
                return new StreamList(selectedSubtitleTrack, streamInfos);
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }

        return null;
    }

    @Override
    public void changeSubtitleStream(int indexId) {
        Logger.debug(TAG, "changeSubtitleStream " + indexId);
        // Negative ids, such as the -1 "disable" entry, switch subtitles off instead of selecting
        // a track.
        if (indexId < 0) {
            turnOffSubtitles();
        } else {
            selectTrack(indexId);
        }
    }

    private void turnOffSubtitles() {
        Logger.debug(TAG, "turnOffSubtitles");
        // getSelectedTrack exists only from Lollipop, so older devices skip deselection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // both MEDIA_TRACK_TYPE_TIMEDTEXT and MEDIA_TRACK_TYPE_SUBTITLE tracks are deselected
            int selectedTrackSubtitles = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            int selectedTrackTimeText = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            // Only indexes above 0 are deselected; -1 (no selection) and 0 are skipped.
            if (selectedTrackSubtitles > 0) {
                deselectTrack(selectedTrackSubtitles);
            }

            if (selectedTrackTimeText > 0) {
                deselectTrack(selectedTrackTimeText);
            }
        }
    }

    /**
     * Posts one delayed run if playing; an exception from isPlaying in a bad state is logged and
     * no post is made.
     */
    private void progressUpdater() {
        try {
            if (isPlaying()) {
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void removeCallsInHandler() {
        if (progressHandler != null) {
            // A null token removes every pending runnable and message on this handler.
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Returns true only for rendering start and code 710; every other code returns false.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // player now has data to render and can change its state
                // so register to manager
                Logger.debug(TAG, "Rendering start");
                // The first rendered frame is the point at which the manager is told playback is
                // running and the start-up time is logged.
                managerCallBack.onPlaying();
                timeLogger.logElapsed();
                return true;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                break;
            case 703:
                // if bandwidth is available
                Logger.debug(TAG, "Bandwidth changed: " + extra + " kbps");
                break;
            case 710:
                // if buffering info is available
                Logger.debug(TAG, "Buffering: " + extra + "%");
                return true;
        }

        return false;
    }

    @Override
    public int getDurationInMillis() {
        return getDuration();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero width or height is skipped, because both are used as divisors below.
        if (isSTB || width == 0 || height == 0) {
            return;
        }
        int adaptedHeight;
        int adaptedWidth;

        // The video is fitted to the screen height first. Example: on 1920x1080, a 1440x1080 video
        // gives width 1080*1440/1080=1440 and left margin (1920-1440)/2=240.
        adaptedHeight = screenHeight;
        adaptedWidth = (screenHeight * width) / height;

        // If the fitted width is too wide, it is fitted to the width instead. Example: 2560x800
        // gives 3456>1920, so height becomes 800*1920/2560=600 and top margin (1080-600)/2=240.
        if (adaptedWidth > screenWidth) {
            adaptedHeight = height * screenWidth / width;
            adaptedWidth = screenWidth;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = adaptedWidth;
        params.height = adaptedHeight;
        int topMargin = (screenHeight - adaptedHeight) / 2;
        int marginLR = (screenWidth - adaptedWidth) / 2;
        // In right-to-left layouts the side margin goes on the right, so the video stays centred.
        if (_surfaceView.getLayoutDirection() == LayoutDirection.RTL) {
            params.setMargins(0, topMargin, marginLR, 0);
        } else {
            params.setMargins(marginLR, topMargin, 0, 0);
        }
        _surfaceView.setLayoutParams(params);
    }

    /**
     * Overrides the flag from outside, independent of the surface and prepare flow.
     */
    public void setPrepared(boolean b) {
        isPrepared = b;
    }
}
