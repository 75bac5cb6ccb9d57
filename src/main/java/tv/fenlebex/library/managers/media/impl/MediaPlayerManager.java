/*
 * Runs the app's single playout session as a lazily built singleton that holds the current
 * content, its candidate streams, the index of the stream in use, a position to apply once a
 * stream is prepared, and the position saved on suspend or surface loss. A play request passes the
 * access checks and the stream lookup, quietly stops the old session, then either counts down
 * pre-roll ads or calls startResource, which prepares a stream with this object as listener.
 * onPrepared starts playback and applies the pending seek, and onPlayerError moves on to the next
 * stream. Every state change goes through setState, which reports it on the event bus.
 */
package tv.fenlebex.library.managers.media.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.mimetec.player.MimetecMediaPlayer;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.advertising.api.AdvertisementApi;
import tv.fenlebex.library.managers.advertising.api.ads.Advertisement;
import tv.fenlebex.library.managers.advertising.api.blocks.AdvertisingBlock;
import tv.fenlebex.library.managers.advertising.impl.AdvertisementManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.EpgManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.MediaPlayerStateChangedEvent;
import tv.fenlebex.library.managers.events.PlayerErrorEvent;
import tv.fenlebex.library.managers.events.PlayerProgressChangedEvent;
import tv.fenlebex.library.managers.events.PlayerProgressEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerController;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerPlayCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerResumeCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerState;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerSurface;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewProvider;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.impl.player.NativeMediaPlayer;
import tv.fenlebex.library.managers.media.impl.player.SurfaceViewWrapper;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;

/**
 * The player manager: it checks that content may be played (purchase, parental lock, barred
 * program, mobile network), picks the streams for it (MediaResourceProvider), creates the player
 * (the native Android player, the Mimetec/HiSilicon player on the device model named below, or
 * the DVB player of a tuner device), plays, pauses, seeks and stops, and reports state and
 * progress on the event bus. A stream that fails is replaced by the next one of the content.
 */
public class MediaPlayerManager implements PlayerController, PlaybackListener {

    private static final String TAG = MediaPlayerManager.class.getSimpleName();

    /**
     * Build.MODEL of the HiSilicon set-top box that plays through the Mimetec player.
     */
    private static final String MIMETEC_MODEL = "MCM4000";

    /**
     * Step of a fast seek (computeSeekPosition), in milliseconds.
     */
    private static final long SEEK_STEP_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Created by getInstance; the constructor reads stbMode and the DVB support only then, so a
     * later setStbMode does not change the protocol list.
     */
    private static MediaPlayerManager instance;

    private static boolean stbMode;

    private final Context context;

    /**
     * Fixed at construction; it decides which OTT player class obtainPlayer builds and whether the
     * subtitle surface is offered as a view.
     */
    private final PlayerType playerType;

    /**
     * Created on first use and never dropped; every player built here, OTT or tuner, draws on this
     * same surface.
     */
    private NativeSurfaceView surfaceView;

    private SurfaceViewWrapper subtitleView;

    /**
     * The single active player: the tuner's player while dvbPlayerInUse is true, otherwise the
     * reusable OTT player; null before the first stream and after releasePlayer.
     */
    private MediaPlayer2 player;

    /**
     * Null when no session exists; setState dispatches events only while it is set.
     */
    private ContentRequest currentContent;

    /**
     * A copy of the streams the provider returned, in its order; startResource walks it from
     * resourceIndex.
     */
    private List<MediaResource> currentResources = new ArrayList<>();

    /**
     * Index of the stream being tried; it can reach the list size once every stream has failed,
     * which is why currentResource checks the bound.
     */
    private int resourceIndex;

    /**
     * Milliseconds to seek to after the next preparation; onPrepared takes and clears it, and
     * ignores it for channels.
     */
    private Long pendingPosition;

    private long startTime;

    /**
     * Player position in milliseconds saved by suspend or surface loss; zero means from the start,
     * and playContentAt resets it.
     */
    private int lastPosition;

    /**
     * Last state given to setState; it starts as STOPPED, and stopPlayer reports STOPPED only on a
     * change.
     */
    private PlaybackState state = PlaybackState.STOPPED;

    /**
     * Last archive programme started per channel id; a newer programme on the same channel
     * replaces the entry.
     */
    private final Map<String, TimeshiftHistory> timeshiftHistory = new HashMap<>();

    /**
     * Runs the one-second ad countdown on the main thread; stopPlayer removes all of its
     * callbacks, which ends a countdown still running.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    /**
     * True while player holds the tuner's player, so obtainPlayer releases it instead of reusing
     * it for an OTT stream.
     */
    private boolean dvbPlayerInUse;

    private MediaPlayerManager() {
        // InitializationManager must hold a context before the first getInstance, because the
        // views and screen sizes here all come from it.
        context = InitializationManager.getInstance().getContext();
        // Only an exact match of Build.MODEL selects the Mimetec player; every other model gets
        // the native player.
        playerType = MIMETEC_MODEL.equals(Build.MODEL) ? PlayerType.MIMETEC_PLAYER : PlayerType.NATIVE_PLAYER;
        // A set-top box gets multicast and RTSP streams as well.
        List<ProtocolStack> protocols = PlayerProtocols.getProtocols(playerType, stbMode);
        // The tuner's protocol is added only when DVB is supported and a type is reported.
        if (GenericDvbManager.isDvbSupported() && GenericDvbManager.getDvbType() != null) {
            protocols.add(GenericDvbManager.getDvbType());
        }
        // The provider gets the protocol list once, here; later changes to stbMode or DVB support
        // do not reach it.
        MediaResourceProvider.getInstance().setProtocols(protocols);
    }

    /**
     * Synchronized so that two threads cannot each build an instance and register the protocols
     * twice.
     */
    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /**
     * Set before the first getInstance: on a set-top box the player also takes multicast streams.
     */
    public static void setStbMode(boolean isStbMode) {
        stbMode = isStbMode;
    }

    // ----- playout

    @Override
    public boolean playContent(ContentRequest content) throws PlayerPlayCommandException, ContentNotPurchasedException,
            ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        // Delegates with no start position, so no seek follows the preparation.
        return playContentAt(content, null);
    }

    @Override
    public synchronized boolean playContentAt(ContentRequest content, Long position) throws PlayerPlayCommandException,
            ContentNotPurchasedException, ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        Logger.info(TAG, "playContentAt " + content.getType() + " " + content.getContentId() + " at " + position);
        // The purchase, parental-lock, barred-program and mobile-network checks throw before
        // anything is stopped, so a refused request leaves the current playout running.
        ContentOptionsProvider.getInstance().verifyPlayback(content);

        List<MediaResource> resources;
        try {
            resources = MediaResourceProvider.getInstance().findResources(content, false);
        } catch (ContentNotFoundException e) {
            // A failed lookup is wrapped with its message and cause; as with the checks, the old
            // playout keeps running.
            throw new PlayerPlayCommandException(PlayerPlayCommandException.Reason.CANNOT_FETCH_MEDIARESOURCES, e.getMessage(), e);
        }
        // A null list and an empty one both end the request here, still before the old playout is
        // touched.
        if (resources == null || resources.isEmpty()) {
            throw new PlayerPlayCommandException(PlayerPlayCommandException.Reason.NO_VALID_MEDIARESOURCES,
                    "No media resource of " + content.getContentId() + " fits this device");
        }

        // The content played so far is switched off without a STOPPED of its own: a film's
        // overlay, already listening, would take it for the end of the film. PLAY follows.
        currentContent = null;
        stopPlayer();
        currentContent = content;
        // From here the session is replaced: the stream list is copied, the first stream is
        // selected, the requested start is kept for onPrepared, and the saved resume position is
        // cleared.
        currentResources = new ArrayList<>(resources);
        resourceIndex = 0;
        pendingPosition = position;
        lastPosition = 0;
        startTime = System.currentTimeMillis();
        rememberTimeshift(content, position);
        // With pre-roll ads nothing is prepared yet; the state stays STOPPED and the session waits
        // for prepare().
        if (!startAdvertisements(content)) {
            startResource();
        }
        // Always true, because failures are thrown; a NO_AVAILABLE_MEDIARESOURCES_LEFT from
        // startResource comes after the session fields were already replaced, so the failed
        // content stays current.
        return true;
    }

    /**
     * Before a film, when the TARGETADVERT licence allows advertising, the ads of the "pre-roll"
     * blocks play first: true when there are any, and the film waits for prepare().
     */
    private boolean startAdvertisements(ContentRequest content) {
        AdvertisementApi advertising = AdvertisementManager.getInstance();
        // Only MOVIE requests get pre-roll; every other type starts at once.
        if (content.getType() != MediaType2.MOVIE || !advertising.isAdvertisingEnabled()) {
            return false;
        }
        List<Long> adIds = new ArrayList<>();
        long seconds = 0;
        try {
            // Ads of every pre-roll block are gathered and their durations summed as seconds,
            // because the countdown ticks once a second; two ads of 15 and 20 give 35.
            for (AdvertisingBlock block : advertising.getBlocksByTag("pre-roll").values()) {
                for (Advertisement ad : advertising.getAdvertisementsForBlock(block.getId())) {
                    adIds.add(ad.getId());
                    seconds += ad.getDuration();
                }
            }
        } catch (RestApiException | NoUserLoggedInException e) {
            // A REST or login failure is only logged: the ads gathered before it still play, and
            // with none gathered the content starts directly.
            Logger.error(TAG, e);
        }
        if (adIds.isEmpty()) {
            return false;
        }
        countDownAdvertisements(adIds, seconds);
        return true;
    }

    /**
     * ADVERTISEMENT_PROGRESS_CHANGED each second with the time left (FullScreenTAOverlay shows it);
     * at the end the ads are recorded as watched and the event lets the viewer skip, which plays
     * the content through prepare().
     */
    private void countDownAdvertisements(final List<Long> adIds, final long secondsLeft) {
        // Each tick reposts itself with one second less; starting at 35 it dispatches 35, 34, down
        // to 0, which is 36 events over 35 seconds.
        if (secondsLeft > 0) {
            adHandler.postDelayed(() -> countDownAdvertisements(adIds, secondsLeft - 1), 1000);
        } else {
            try {
                // Viewing is recorded once, at zero; a stopPlayer before then cancels the pending
                // ticks, so nothing is recorded.
                AdvertisementManager.getInstance().recordAdvertisementWatched(adIds);
            } catch (NoUserLoggedInException e) {
                Logger.error(TAG, e);
            }
        }
        // The second argument becomes true only on the final tick.
        EventBus.getInstance().dispatch(ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED, new PlayerProgressChangedEvent(secondsLeft, secondsLeft <= 0));
    }

    /**
     * Exceptions of any kind are logged and dispatched as PLAYER_ERROR instead of thrown, so
     * callers learn of a refused or failed switch only through the bus.
     */
    @Override
    public void switchChannel(String newContentId) {
        try {
            playContent(new ContentRequest(newContentId, MediaType2.CHANNEL));
        } catch (Exception e) {
            Logger.error(TAG, e);
            EventBus.getInstance().dispatch(ManagerEvent.PLAYER_ERROR, new PlayerErrorEvent(e));
        }
    }

    @Override
    public void playProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException {
        // checks the program exists before the playout is asked for
        EpgManagerImpl.getInstance().getProgram(programId);
        // Once the program is found, playout failures go to the bus as in switchChannel; only the
        // lookup's exceptions reach the caller.
        try {
            playContent(new ContentRequest(programId, MediaType2.PROGRAM));
        } catch (Exception e) {
            Logger.error(TAG, e);
            EventBus.getInstance().dispatch(ManagerEvent.PLAYER_ERROR, new PlayerErrorEvent(e));
        }
    }

    /**
     * Plays the current stream of the current content; when its preparation fails the next one
     * is tried.
     */
    private void startResource() throws PlayerPlayCommandException {
        // Starts at the current index, not at zero, so the increment in onPlayerError or the
        // choice in setVideoQuality decides which stream is tried first.
        while (resourceIndex < currentResources.size()) {
            MediaResource resource = currentResources.get(resourceIndex);
            // A stream that needs an OAuth signature is signed just before its src is read, on
            // every try.
            if (resource.isSignOauth()) {
                resource.doOauthSign();
            }
            try {
                MediaPlayer2 mediaPlayer = obtainPlayer(resource.getProtocolStackType());
                // PLAY marks the request; onPrepared later sets PLAYING.
                mediaPlayer.prepareStream(resource.getSrc(), resource.getProtocolStackType(), this);
                setState(PlaybackState.PLAY);
                return;
            } catch (IOException | RuntimeException e) {
                // Only failures thrown while the player is built or preparation is started are
                // handled here; errors reported later arrive through onPlayerError.
                Logger.error(TAG, "Cannot play " + resource + ": " + e);
                resourceIndex++;
            }
        }
        // Reached with the index at the list size; three streams that all fail leave resourceIndex
        // at 3, and currentResource then returns null.
        throw new PlayerPlayCommandException(PlayerPlayCommandException.Reason.NO_AVAILABLE_MEDIARESOURCES_LEFT,
                "No stream of " + (currentContent != null ? currentContent.getContentId() : null) + " could be played");
    }

    /**
     * The player for the stream: the tuner's for a DVB stream, else the device's OTT player, which
     * is made once and granted DRM when it is made.
     */
    private MediaPlayer2 obtainPlayer(ProtocolStack protocolStack) {
        // Only the three DVB stacks count as tuner streams.
        boolean dvb = protocolStack == ProtocolStack.DVB_CABLE || protocolStack == ProtocolStack.DVB_TERRESTRIAL
                || protocolStack == ProtocolStack.DVB_SATELLITE;
        // When the tuner returns no player, a DVB stream falls through to the OTT player below.
        if (dvb && GenericDvbManager.isDvbSupported()) {
            MediaPlayer2 dvbPlayer = GenericDvbManager.getInstance().createPlayer(this, getSurfaceView(),
                    GenericDvbManager.getInstance().getPlayer(), screenWidth(), screenHeight());
            if (dvbPlayer != null) {
                // The previous player, OTT or tuner, is released before the new tuner player takes
                // its place; createPlayer is called again for each DVB stream.
                releasePlayer();
                player = dvbPlayer;
                dvbPlayerInUse = true;
                return player;
            }
        }
        // Leaving DVB releases the tuner's player and nulls the field, so a new OTT player is
        // built below.
        if (dvbPlayerInUse) {
            releasePlayer();
        }
        // The OTT player is built once and reused; between streams stopPlayer only stops and
        // resets it.
        if (player == null) {
            if (playerType == PlayerType.MIMETEC_PLAYER) {
                // The Mimetec player also takes the SurfaceView beneath the subtitle wrapper,
                // which is created on demand.
                player = new MimetecMediaPlayer(this, getSurfaceView(), (android.view.SurfaceView) getSubtitleView().getView(),
                        screenWidth(), screenHeight());
            } else {
                player = new NativeMediaPlayer(this, getSurfaceView(), screenWidth(), screenHeight());
            }
            // DRM is set up only when a player is built: a reused player keeps its first grant,
            // and with no user logged in the player gets no DRM at all.
            String drmUrl = buildDrmGrantUrl();
            if (drmUrl != null) {
                try {
                    player.initDrm(drmUrl);
                } catch (DRMException e) {
                    Logger.error(TAG, e);
                }
            }
        }
        return player;
    }

    /**
     * The DRM grant URL of this user and device; {drmClientId} is filled by the DRM fetcher.
     */
    private String buildDrmGrantUrl() {
        try {
            UserProfile user = UserManager.getInstance().getLoggedInUser();
            ConfigurationApi config = ConfigurationManagerImpl.getInstance();
            // The address and grant path are joined, then each placeholder is replaced; with
            // region 7 and profile 12, {regionId} and {userId} become 7 and 12, while
            // {drmClientId} stays as it is.
            return (config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get("local.REQUEST_DRM_GRANT_URL", String.class))
                    .replace("{regionId}", String.valueOf(user.getRegionId()))
                    .replace("{userId}", String.valueOf(user.getProfileId()))
                    .replace("{deviceUid}", DeviceManagerImpl.getInstance().getDeviceUid());
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    private void rememberTimeshift(ContentRequest content, Long position) {
        // Only PROGRAM requests are recorded.
        if (content.getType() != MediaType2.PROGRAM) {
            return;
        }
        try {
            tv.fenlebex.library.managers.content.api.epg.json.Program program = EpgManagerImpl.getInstance().getProgram(content.getContentId());
            // Without a position, the current time in epoch milliseconds is stored instead.
            timeshiftHistory.put(program.getChannelId(), new TimeshiftHistory(program.getTitle(),
                    position != null ? position : System.currentTimeMillis(), program.getProgramId()));
        } catch (Exception e) {
            // Any failure, such as an unknown program, is only logged; the history stays as it was
            // and the playout goes on.
            Logger.error(TAG, e);
        }
    }

    // ----- session

    /**
     * Stops the playout; the content and its position are kept for resumePlayback.
     */
    @Override
    public synchronized void suspend() {
        // The position is saved only from a prepared player; otherwise lastPosition keeps its
        // earlier value, which is zero after playContentAt.
        if (player != null && player.isPrepared()) {
            lastPosition = player.getCurrentPosition();
        }
        // STOPPED is dispatched here, since currentContent is still set.
        stopPlayer();
    }

    /**
     * Pauses the playout; resumePlayback continues it.
     */
    @Override
    public synchronized void closeSession() {
        // Does nothing when there is no player or the state is STOPPED; the PAUSED set here is
        // what resumePlayback and setPlaybackSpeed check before they resume in place.
        if (player != null && state != PlaybackState.STOPPED) {
            player.pause();
            setState(PlaybackState.PAUSED);
            // Only a channel reports TIMESHIFTED_PAUSE as well; other content gets only PAUSED.
            if (currentContent != null && currentContent.getType() == MediaType2.CHANNEL) {
                EventBus.getInstance().dispatch(ManagerEvent.MEDIA_PLAYER_STATE_CHANGED, new MediaPlayerStateChangedEvent(PlayerState.TIMESHIFTED_PAUSE));
            }
        }
    }

    @Override
    public synchronized boolean resumePlayback() throws PlayerResumeCommandException, PlayerPlayCommandException,
            ContentNotPurchasedException, ContentParentallyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        // stop() and release() clear currentContent, so resuming after either throws.
        if (currentContent == null) {
            throw new PlayerResumeCommandException("No session to resume");
        }
        // A paused player continues in place, without fetching streams again or repeating the
        // access checks.
        if (player != null && state == PlaybackState.PAUSED) {
            player.resume();
            setState(PlaybackState.PLAYING);
            return true;
        }
        // Otherwise the whole play path runs again, checks included; a session suspended at 90500
        // ms seeks to 90500 after preparation, except on a channel.
        long position = lastPosition;
        return playContentAt(currentContent, position > 0 ? position : null);
    }

    /**
     * Unlike suspend, this forgets the session, so resumePlayback fails afterwards; STOPPED is
     * dispatched before the content is cleared, and the player is kept for reuse.
     */
    public synchronized void stop() {
        stopPlayer();
        currentContent = null;
        currentResources = new ArrayList<>();
    }

    /**
     * After release the next play builds a new player and sets up DRM again.
     */
    public synchronized void release() {
        stop();
        releasePlayer();
    }

    private void stopPlayer() {
        // The ad countdown is cancelled first, so a stale tick cannot record ads or report
        // progress for a replaced session.
        adHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            // The player is stopped and reset but kept, ready for the next prepareStream.
            player.stop();
            player.reset();
        }
        // STOPPED is set only on a change; with currentContent null, as in playContentAt, setState
        // updates the field without an event.
        if (state != PlaybackState.STOPPED) {
            setState(PlaybackState.STOPPED);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so the next obtainPlayer starts from the OTT case.
        dvbPlayerInUse = false;
    }

    /**
     * The video surface is gone: the player is given up and the session suspended, to be resumed
     * once a surface is back.
     */
    @Override
    public synchronized void fastForward() {
        // Unlike suspend, this releases the player, so the next preparation builds a new one and
        // sets up DRM again; the session stays, and prepare() replays it from lastPosition.
        if (player != null) {
            if (player.isPrepared()) {
                lastPosition = player.getCurrentPosition();
            }
            releasePlayer();
            if (state != PlaybackState.STOPPED) {
                setState(PlaybackState.STOPPED);
            }
        }
    }

    /**
     * Plays the current stream of the current content again (after an ad, or a suspend).
     */
    @Override
    public synchronized void prepare() {
        // Returns quietly when there is no session to replay, as after stop().
        if (currentContent == null || currentResources.isEmpty()) {
            return;
        }
        // A saved suspend position wins over the start requested in playContentAt: lastPosition 0
        // keeps the requested start, while 120000 replaces it.
        pendingPosition = lastPosition > 0 ? (long) lastPosition : pendingPosition;
        try {
            // Continues at resourceIndex: after ads that is the first stream, and after a surface
            // loss it is the stream that was playing.
            startResource();
        } catch (PlayerPlayCommandException e) {
            Logger.error(TAG, e);
            EventBus.getInstance().dispatch(ManagerEvent.PLAYER_ERROR, new PlayerErrorEvent(e));
        }
    }

    // ----- seeking

    /**
     * Positions are in seconds: ABSOLUTE from the start of the stream, RELATIVE from the current
     * position.
     */
    @Override
    public synchronized void seekToPosition(SeekMode mode, long offset) {
        if (player == null) {
            return;
        }
        // RELATIVE adds the offset to the current position cut to whole seconds; at 95800 ms with
        // offset -30 the target is 65 s, sent as 65000 ms.
        long seconds = mode == SeekMode.RELATIVE ? player.getCurrentPosition() / 1000 + offset : offset;
        // onSeekComplete later sets PLAYING.
        setState(PlaybackState.SEEKING);
        // A negative target is clamped to 0; the upper end is not clamped here, and the duration
        // is passed to the player with the target.
        player.seekTo(TimeUnit.SECONDS.toMillis(Math.max(0, seconds)), player.getDurationInMillis());
    }

    /**
     * One seek step (30 s) from the position in the direction, kept within 0 and max (both in
     * milliseconds).
     */
    @Override
    public long computeSeekPosition(SeekDirection direction, long position, long max) {
        // REWIND from 20000 gives -10000, clamped to 0; FORWARD from 590000 with max 600000 gives
        // 620000, clamped to 600000; a negative max yields 0.
        long newPosition = direction == SeekDirection.FORWARD ? position + SEEK_STEP_MILLIS : position - SEEK_STEP_MILLIS;
        return Math.max(0, Math.min(newPosition, max));
    }

    @Override
    public void setPlaybackSpeed(int speed) {
        if (player == null) {
            return;
        }
        // Only zero versus non-zero matters: zero pauses through closeSession, any other value
        // resumes a paused player, and other states are left alone.
        if (speed == 0) {
            closeSession();
        } else if (state == PlaybackState.PAUSED) {
            player.resume();
            setState(PlaybackState.PLAYING);
        }
    }

    /**
     * Seconds played of the current stream.
     */
    @Override
    public long getCurrentPosition() {
        // Truncated to whole seconds; 0 with no player or before preparation.
        return player != null && player.isPrepared() ? player.getCurrentPosition() / 1000 : 0;
    }

    // ----- tracks and streams

    @Override
    public StreamList getAvailableAudioStreams() {
        // null, not an empty list, when there is no player.
        return player != null ? player.getAvailableAudioStreams() : null;
    }

    @Override
    public StreamList getAvailableSubtitleStreams() {
        return player != null ? player.getAvailableSubtitleStreams() : null;
    }

    /**
     * The index goes to the player unchecked; with no player nothing happens.
     */
    public void selectAudioStream(int index) {
        if (player != null) {
            player.changeAudioStream(index);
        }
    }

    public void selectSubtitleStream(int index) {
        if (player != null) {
            player.changeSubtitleStream(index);
        }
    }

    /**
     * Plays the stream at the index of the current content's streams.
     */
    @Override
    public synchronized void setVideoQuality(int index) {
        // Indexes out of range and the stream already selected are ignored, so choosing the
        // current quality again does not restart playback.
        if (index < 0 || index >= currentResources.size() || index == resourceIndex) {
            return;
        }
        if (player != null && player.isPrepared()) {
            // The position carries over, so onPrepared seeks the new stream to the same point,
            // channels excepted.
            pendingPosition = (long) player.getCurrentPosition();
        }
        // STOPPED is dispatched here, because the content is set; PLAY follows from startResource.
        stopPlayer();
        resourceIndex = index;
        try {
            // If the chosen stream fails, startResource moves on to the later ones; only running
            // out of streams reaches the bus.
            startResource();
        } catch (PlayerPlayCommandException e) {
            EventBus.getInstance().dispatch(ManagerEvent.PLAYER_ERROR, new PlayerErrorEvent(e));
        }
    }

    @Override
    public String getMediaUrl() {
        MediaResource resource = currentResource();
        return resource != null ? resource.getSrc() : null;
    }

    @Override
    public String getCurrentStreamId() {
        MediaResource resource = currentResource();
        return resource != null ? resource.getOTag() : null;
    }

    private MediaResource currentResource() {
        // null once resourceIndex has run past the list, that is, after every stream failed.
        return resourceIndex < currentResources.size() ? currentResources.get(resourceIndex) : null;
    }

    // ----- views

    @Override
    public synchronized PlayerSurface getPlayerSurface() {
        return getSurfaceView();
    }

    private NativeSurfaceView getSurfaceView() {
        if (surfaceView == null) {
            surfaceView = new NativeSurfaceView(context, false);
        }
        return surfaceView;
    }

    private SurfaceViewWrapper getSubtitleView() {
        if (subtitleView == null) {
            subtitleView = new SurfaceViewWrapper(context);
        }
        return subtitleView;
    }

    /**
     * Views to lay out behind the video surface: the subtitle surface of the Mimetec player and
     * the tuner's player view on a DVB device.
     */
    @Override
    public List<PlayerViewProvider> getPlayerViewProviders() {
        // A new list on each call; it is empty on a device with neither the Mimetec player nor
        // DVB.
        List<PlayerViewProvider> views = new ArrayList<>();
        if (playerType == PlayerType.MIMETEC_PLAYER) {
            views.add(getSubtitleView());
        }
        // The tuner's view is listed whenever DVB is supported, even while an OTT stream plays.
        if (GenericDvbManager.isDvbSupported()) {
            views.add(GenericDvbManager.getInstance().getPlayer());
        }
        return views;
    }

    private int screenWidth() {
        // Read each time a player is built, so a player built after a display change gets the new
        // size.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int screenHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    // ----- current content

    @Override
    public UserChannelInfo getCurrentChannel() {
        // Only a CHANNEL session has a channel; other sessions, and any lookup failure, give null.
        if (currentContent == null || currentContent.getType() != MediaType2.CHANNEL) {
            return null;
        }
        try {
            return ChannelManagerImpl.getInstance().getChannel(currentContent.getContentId()).getUserChannelInfo();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    @Override
    public ContentRequest getCurrentContent() {
        return currentContent;
    }

    public String getCurrentContentId() {
        return currentContent != null ? currentContent.getContentId() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    @Override
    public TimeshiftHistory getTimeshiftHistory(String channel) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException {
        // throws ChannelNotFoundException for a channel the user doesn't have
        ChannelManagerImpl.getInstance().getChannel(channel);
        // null for a channel on which no archive programme was started by this instance.
        return timeshiftHistory.get(channel);
    }

    // ----- player events

    @Override
    public void onPrepared() {
        // A preparation that ends after releasePlayer has nulled the player is ignored.
        if (player == null) {
            return;
        }
        player.play();
        // Taken and cleared before use, so it applies to this preparation only; a stream tried
        // after a later error starts from its beginning.
        Long position = pendingPosition;
        pendingPosition = null;
        // A channel never seeks; a movie resumed at 90500 ms seeks there right after play().
        if (position != null && position > 0 && currentContent != null && currentContent.getType() != MediaType2.CHANNEL) {
            player.seekTo(position, player.getDurationInMillis());
        }
        setState(PlaybackState.PLAYING);
        // Only live and archive content report a player state; movies and recordings get only
        // PLAYING.
        if (currentContent != null && (currentContent.getType() == MediaType2.CHANNEL || currentContent.getType() == MediaType2.PROGRAM)) {
            PlayerState playerState = currentContent.getType() == MediaType2.CHANNEL ? PlayerState.LIVE_STREAMING : PlayerState.TIMESHIFTED_STREAMING;
            EventBus.getInstance().dispatch(ManagerEvent.MEDIA_PLAYER_STATE_CHANGED, new MediaPlayerStateChangedEvent(playerState));
        }
    }

    /**
     * The stream failed: the next stream of the content is tried; when none is left the error
     * goes on the event bus.
     */
    @Override
    public void onPlayerError(MediaPlayer2 mediaPlayer, int what, int extra) {
        Logger.error(TAG, "Player error " + what + "/" + extra + " on " + currentResource());
        synchronized (this) {
            // The failed stream is stopped, dispatching STOPPED, and the next one is tried at
            // once: an error on stream 0 of 3 moves to stream 1, and a position still pending from
            // before preparation carries over to it.
            stopPlayer();
            resourceIndex++;
            try {
                startResource();
            } catch (PlayerPlayCommandException e) {
                // With no stream left the error goes on the bus and resourceIndex stays past the
                // end, so getMediaUrl and getCurrentStreamId return null.
                EventBus.getInstance().dispatch(ManagerEvent.PLAYER_ERROR, new PlayerErrorEvent(e));
            }
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // FINISHED is reported, but the session and the player stay until stop or a new play.
        setState(PlaybackState.FINISHED);
    }

    @Override
    public void onSeekComplete() {
        setState(PlaybackState.PLAYING);
    }

    @Override
    public void onPlaying() {
        // Dispatches only on a change, so repeated playing callbacks don't flood the bus.
        if (state != PlaybackState.PLAYING) {
            setState(PlaybackState.PLAYING);
        }
    }

    @Override
    public void updateProgress() {
        // Read once into a local, so a concurrent releasePlayer cannot null it between the check
        // and the reads.
        MediaPlayer2 mediaPlayer = player;
        if (mediaPlayer == null || !mediaPlayer.isPrepared()) {
            return;
        }
        // The overlays read position, buffered position and duration in seconds, then the content id.
        long progress = mediaPlayer.getCurrentPosition() / 1000;
        // 125400 ms played of 3600000 gives progress 125 and duration 3600.
        long duration = mediaPlayer.getDurationInMillis() / 1000;
        EventBus.getInstance().dispatch(ManagerEvent.PLAYER_PROGRESS_CHANGED,
                new PlayerProgressEvent(progress, progress, duration, currentContent == null ? null : currentContent.getContentId(), null));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The field always changes, but the event needs content, because it tells listeners which
        // playout changed.
        if (currentContent != null) {
            EventBus.getInstance().dispatch(ManagerEvent.PLAYER_STATUS_CHANGED, new PlayerStatusChangedEvent(newState, currentContent));
        }
    }
}
