/*
 * Sends content to a playback device and relays the remote player's state to registered listeners.
 * Chromecast targets go through the inner ChromecastConnection, which discovers routes with
 * MediaRouter, opens a Google Play services Cast session, launches the receiver app and loads
 * streams with RemoteMediaPlayer; other devices get a command through a middleware REST call. The
 * singleton starts the connection asynchronously, and on set-top-box devices it never creates one,
 * so every delegating method tolerates a null connection. A fling to a new route blocks its caller
 * until a Cast callback offers true into a one-slot queue or 30 s pass. Playback state lives in
 * one shared PlaybackState that callbacks update before notifying the listeners. The last
 * session's route, session id and Wi-Fi SSID are stored in default SharedPreferences so the
 * session can be restored later.
 */
package tv.fenlebex.library.managers.device.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.api.ConnectionState;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DeviceStreamInfo;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.PlaybackState;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.CastDeviceEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;

/**
 * Facade that callers reach through getInstance; it holds at most one ChromecastConnection and
 * fans every state change out to the static listener set, so listeners registered before the
 * connection exists still receive its later events.
 */
public class CastManager {
    private static final String LOG_TAG = CastManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; only the call that creates it starts the background
     * Chromecast setup.
     */
    private static CastManager instance;
    /**
     * Stays null until the background init callback builds it, and remains null on STB and Android
     * STB devices, which is why every method that delegates to it checks for null first.
     */
    private ChromecastConnection chromecastManager;
    /**
     * Replaced with a new PlaybackState each time a route is selected; before the first selection
     * it is null, and jumpToTime then only logs.
     */
    private PlaybackState playbackStatus;
    /**
     * Static and toggled by the application pause and resume events; while it is true, position
     * messages from the receiver are dropped in onPositionUpdate.
     */
    private static boolean paused = false;
    /**
     * Time from DateUtils3 at which the last forced device scan started; 0 means no scan has run,
     * so the list counts as stale.
     */
    private long lastDeviceRefreshTime;
    /**
     * Last MediaStatus player state reported by the receiver. seekTo sets it to buffering, which
     * makes CastMessageListener ignore position messages until a status update reports a different
     * state.
     */
    private int lastPlayerStatus;

    /**
     * Holds at most one listener per concrete class, as enforced by addListener; copy-on-write
     * lets the notify loops iterate while other threads add or remove listeners.
     */
    private static CopyOnWriteArraySet<DeviceListener> listeners = new CopyOnWriteArraySet<DeviceListener>();

    /**
     * Only the call that creates the instance starts initChromecastManager; later calls return the
     * same object even if the background init failed.
     */
    public static CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
            instance.initChromecastManager();
        }
        return instance;
    }

    /**
     * Example: a refresh 301,000 ms ago gives a diff of -301,000, whose absolute value exceeds
     * 300,000, so the list is stale; the absolute value also makes a clock that moved backwards by
     * more than five minutes count as stale.
     */
    private boolean isDeviceListStale() {
        if (lastDeviceRefreshTime == 0) {
            return true;
        }

        final long diff = lastDeviceRefreshTime - DateUtils3.currentTimeMillis();
        // stale longer than 5 minutes
        return Math.abs(diff) > 1000 * 60 * 5;
    }

    /**
     * Fling content to device without a listener.
     * 
     * @param content
     * @param seekPosition
     * @param device
     * @param expiresAt
     * @return
     * @throws Exception
     */
    public boolean flingContent(ContentRequest content, Long seekPosition, CastDevice2 device, Long expiresAt) throws Exception {
        // Same as flingContentWithListener with a null listener, so the null-device check, the
        // zero default for the seek position and the Chromecast or middleware choice all apply
        // unchanged.
        return flingContentWithListener(content, seekPosition, device, expiresAt, null);
    }

    /**
     * Fling content to device. Chromecast devices are handled by the chromecast connection,
     * other devices (STBs, androids) receive a command through the middleware.
     * 
     * @param content
     * @param seekPosition
     * @param device
     * @param expiresAt
     * @param deviceListener
     * @return
     * @throws Exception
     */
    public boolean flingContentWithListener(ContentRequest content, Long seekPosition, CastDevice2 device, Long expiresAt, DeviceListener deviceListener) throws Exception {
        // The content is read here for logging before any check runs, so callers must pass a
        // non-null content request.
        Logger.info(LOG_TAG, "flingContent called for content " + content.getContentId() + " of type " + content.getType() + " on device " + device);

        if (device == null) {
            throw new InvalidParameterException("Device cannot be null!");
        }

        // A missing seek position means playback from the start; the Chromecast path and the
        // middleware arguments both receive 0.
        if (seekPosition == null) {
            seekPosition = 0L;
        }

        Logger.debug(LOG_TAG, "Content seek position: " + seekPosition);

        // Chromecast devices never reach the middleware; the result is whatever
        // ChromecastConnection.fling reports after its route selection wait.
        if (device.getDeviceType() == DeviceType.CHROMECAST) {
            if (chromecastManager != null) {
                boolean success = chromecastManager.fling(content, seekPosition, device, expiresAt);
                Logger.debug(LOG_TAG, "Connection to chromecast OK ?  " + (success ? "YES" : "NO"));
                if (!success) {
                    // A calling thread without a looper is given one before listeners are
                    // notified.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    // Listeners hear DISCONNECTED only for a failed Chromecast fling; a missing
                    // connection object returns false without any notification.
                    notifyStatusChanged(ConnectionState.DISCONNECTED);
                }
                return success;
            }
            return false;
        }

        // Middleware path: the command and its arguments depend on the content type. Example:
        // movie "m1" at seek 120 gives command vod-movie-playout with arguments "m1,120", while a
        // channel always sends "id,true" and ignores the seek. Types outside these four, such as
        // trailers, send arguments but no command.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        RequestParams params = new RequestParams();
        if (content.getType() == MediaType2.CHANNEL) {
            params.put("command", "live-channel-change");
            params.put("arguments", content.getContentId() + ",true");
        } else {
            params.put("arguments", content.getContentId() + "," + seekPosition);
            if (content.getType() == MediaType2.MOVIE) {
                params.put("command", "vod-movie-playout");
            } else if (content.getType() == MediaType2.PROGRAM) {
                params.put("command", "timeshift-program-playout");
            } else if (content.getType() == MediaType2.RECORDING) {
                params.put("command", "recording-playout");
            }
        }

        // The middleware addresses the target by the CastDevice2 id, which for non-Chromecast
        // devices comes from outside this class.
        params.put("device_id", device.getId());

        // Synchronous request on the calling thread. The body must be JSON containing a "state"
        // key, otherwise the JSONException propagates to the caller; only the exact value
        // "success" yields true.
        RestResponse2 response = OkHttpRestApi.getInstance().get5(buildCommandUrl(profile), params);
        JSONObject json = new JSONObject(response.getBody());
        String result = json.getString("state");
        return "success".equals(result);
    }

    /**
     * Plays on the Chromecast session that is already connected, without looking up or selecting a
     * route; the true it returns only means the background preparation was started.
     */
    public boolean flingContentToChromecast(ContentRequest content, Long offset, Long expiresAt) {
        Logger.debug(LOG_TAG, "Fling content with position: " + offset);

        if (offset == null) {
            offset = 0L;
        }

        if (chromecastManager != null) {
            return chromecastManager.prepareToPlay(content, offset, expiresAt);
        } else {
            Logger.warn(LOG_TAG, "cannot fling content to chromecast: manager = null");
            return false;
        }
    }

    /**
     * Listeners are deduplicated by runtime class: a second instance of an already registered
     * class is not added, yet the call still returns true, so the first instance keeps receiving
     * events.
     */
    public boolean addListener(DeviceListener listener) {
        Iterator<DeviceListener> registeredListeners = listeners.iterator();
        while (registeredListeners.hasNext()) {
            DeviceListener registeredListener = registeredListeners.next();
            if (registeredListener.getClass().equals(listener.getClass())) {
                return true;
            }
        }
        return listeners.add(listener);
    }

    /**
     * Removes the registered listener of the same class, which may be a different instance from
     * the one passed in; returns false when no listener of that class is registered.
     */
    public boolean removeListener(DeviceListener listener) {
        Iterator<DeviceListener> registeredListeners = listeners.iterator();
        while (registeredListeners.hasNext()) {
            DeviceListener registeredListener = registeredListeners.next();
            if (registeredListener.getClass().equals(listener.getClass())) {
                return listeners.remove(registeredListener);
            }
        }
        return false;
    }

    /**
     * The float is widened to double for ChromecastConnection.setVolume, which ignores the call
     * unless a session is connected and a route is selected.
     */
    public void setVolume(final float level) {
        if (chromecastManager != null) {
            chromecastManager.setVolume(level);
        }
    }

    /**
     * Restores only when the current Wi-Fi SSID matches the one stored at the last launch, or when
     * no SSID is currently available.
     */
    public void restoreSession() {
        if (chromecastManager != null) {
            chromecastManager.restoreLastSession();
        }
    }

    /**
     * The offset is in seconds. Live channels and programs work on a window that runs from the
     * program start to now or to the program end; other types clamp against their stored duration.
     * The result ends in a single seekTo unless the method switches to catch-up playback.
     */
    public void jumpToTime(final long offset) {
        if (playbackStatus != null) {

            long seekToPosition = 0;
            long mediaDuration = 0;
            // compute mediaDuration
            try {
                if (playbackStatus.getMediaType() == MediaType2.CHANNEL || playbackStatus.getMediaType() == MediaType2.PROGRAM) {
                    Program program;
                    if (playbackStatus.getMediaType() == MediaType2.CHANNEL) {
                        // The playback state's title holds the content id, as onMetadataUpdated
                        // sets it, so a channel id looks up the program on that channel and a
                        // program id looks up that program.
                        program = EpgManager.getInstance().getNextProgram(playbackStatus.getTitle());
                    } else {
                        program = EpgManager.getInstance().getProgram(playbackStatus.getTitle());
                    }

                    long offsetTime = 0;
                    // Without a program or recording options for its channel, offsetTime stays 0
                    // and the method falls through to seek to position 0.
                    if (program != null && ContentManager.getInstance().getRecordingOptions(program.getChannelId()) != null) {
                        long programStartTime = program.getStartMillis();
                        long currentDuration;
                        long totalDuration;
                        // Example: a program that started at 10:00, seen at 10:30, gives a window
                        // of 1,800,000 ms. A program that has ended uses its end time instead of
                        // now, so its window is the full program length.
                        if (playbackStatus.getMediaType() == MediaType2.CHANNEL) {
                            currentDuration = System.currentTimeMillis() - programStartTime;
                            totalDuration = currentDuration;
                        } else {
                            currentDuration = playbackStatus.getDuration();
                            long currentTime;
                            if (program.isAiring()) {
                                currentTime = System.currentTimeMillis();
                            } else {
                                currentTime = program.getEndMillis();
                            }
                            totalDuration = currentTime - programStartTime;
                        }

                        // seek position
                        seekToPosition = clampSeekPosition(offset, totalDuration);
                        // For a live channel, a target before the live edge switches playback to
                        // the program as catch-up content. Example: offset 600 s in a 1,800,000 ms
                        // window gives 600,000, which is below the window, so the program is
                        // loaded from 600,000. A target clamped to the window falls through to a
                        // plain seek.
                        if (playbackStatus.getMediaType() == MediaType2.CHANNEL) {
                            if (seekToPosition < totalDuration) {
                                // switch to the catch-up program
                                try {
                                    if (chromecastManager != null) {
                                        chromecastManager.prepareToPlay(new ContentRequest(program.getProgramId(), MediaType2.PROGRAM), seekToPosition, playbackStatus.getExpiresAt());
                                        return;
                                    }
                                } catch (Exception e) {
                                    Logger.error(LOG_TAG, e);
                                    seekToProgramStart(program, seekToPosition);
                                }
                                // This return is also reached when the connection is null, so in
                                // that case nothing is sought at all.
                                return;
                            }
                        } else {
                            // A program still airing whose target is clamped to the live edge is
                            // reloaded at that position instead of being sought within the current
                            // stream.
                            if (program.isAiring() && seekToPosition == totalDuration) {
                                seekToProgramStart(program, seekToPosition);
                                return;
                            }
                        }
                        Logger.debug(LOG_TAG, "Seek time is: " + seekToPosition + ", total duration is: " + totalDuration + ", current duration is " + currentDuration);
                        // Together with the two lines after the else, these leave mediaDuration
                        // equal to the window and seekToPosition equal to the clamped target.
                        // Example: a window of 1,800,000 and a target of 600,000 give a
                        // mediaDuration of 1,800,000 and a seek to 600,000.
                        offsetTime = seekToPosition;
                        seekToPosition = totalDuration;
                    } else {
                        Logger.error(LOG_TAG, "Program or time-shift info is null!!");
                    }
                    mediaDuration = seekToPosition;
                    seekToPosition = offsetTime;

                } else if (playbackStatus.getMediaType() == MediaType2.MOVIE) {
                    // For movies and trailers the value is treated as seconds, because the clamp
                    // below converts it with SECONDS.toMillis.
                    mediaDuration = playbackStatus.getPosition();
                } else if (playbackStatus.getMediaType() == MediaType2.MOVIE_TRAILER) {
                    mediaDuration = playbackStatus.getPosition();
                } else if (playbackStatus.getMediaType() == MediaType2.RECORDING) {
                    // An unknown recording makes rec null; the resulting exception is caught below
                    // and the seek then goes to 0.
                    RecordingItem rec = ContentManager.getInstance().getRecordingById(playbackStatus.getTitle());
                    mediaDuration = rec.getDuration();
                }

                // Example: a movie of 5,400 s and an offset of 6,000 s give 6,000,000 ms, which is
                // clamped to 5,400,000 ms.
                if (playbackStatus.getMediaType() != MediaType2.CHANNEL && playbackStatus.getMediaType() != MediaType2.PROGRAM) {
                    seekToPosition = clampSeekPosition(offset, TimeUnit.SECONDS.toMillis(mediaDuration));
                }

            } catch (Exception e) {
                // Any failure above is only logged; the seek below still runs with whatever
                // position had been computed, which is 0 when nothing had been computed yet.
                Logger.error(LOG_TAG, "Exception occurred in jump to time: ", e);
            }

            // ChromecastConnection.seekTo ignores the request unless the session is connected and
            // media has been loaded.
            if (chromecastManager != null) {
                chromecastManager.seekTo(seekToPosition);
            }

        } else {
            Logger.debug(LOG_TAG, "Can't perform fling. Device status is null");
        }
    }

    /**
     * Reloads the program from the given position in the success callback of a background task
     * that reads the current channel; if that task fails, nothing is loaded. playbackStatus is
     * read when the callback runs, not when this method is called.
     */
    private void seekToProgramStart(final Program program, final long seekTo) {
        new BackgroundTask<Long>(new Task<Long>() {
            @Override
            public Long run() throws Exception {
                return Long.valueOf(ChannelManagerImpl.getInstance().getCurrentChannel().getChannelId());
            }
        }, new RestCallback<Long>() {
            @Override
            public void onSuccess(Long output) {
                if(chromecastManager != null) {
                    chromecastManager.prepareToPlay(new ContentRequest(program.getProgramId(), MediaType2.PROGRAM), seekTo, playbackStatus.getExpiresAt());
                }
            }
        }).execute();
    }

    /**
     * Converts seconds to milliseconds and clamps the result to the range 0 to totalDuration.
     * Examples: -5 gives 0, and 90 against 60,000 gives 60,000.
     */
    private long clampSeekPosition(final long offset, final long totalDuration) {
        Long seekToPosition = TimeUnit.SECONDS.toMillis(offset);
        if (seekToPosition < 0) {
            seekToPosition = 0l;
        }
        if (seekToPosition > (totalDuration)) {
            seekToPosition = totalDuration;
        }

        return seekToPosition;
    }

    /**
     * Clears the stored session and stops loaded media; the Cast session and route remain
     * selected.
     */
    public void disconnect() {
        if (chromecastManager != null) {
            chromecastManager.disconnectDevice();
        }
    }

    public void pause() {
        if (chromecastManager != null) {
            chromecastManager.pause();
        }
    }

    public void play() {
        if (chromecastManager != null) {
            chromecastManager.play();
        }
    }

    /**
     * Listeners run synchronously on the calling thread, which can be a Cast callback, the main
     * thread or the thread that called fling.
     */
    public void notifyStatusChanged(final ConnectionState status) {
        CopyOnWriteArraySet<DeviceListener> scopedListeners = listeners;
        if (scopedListeners == null) {
            return;
        }
        for (DeviceListener listener : scopedListeners) {
            listener.onStatusChanged(status);
        }
    }

    /**
     * Passes the shared PlaybackState object itself, so listeners see later changes made to it.
     */
    public void notifyPlaybackChanged(final PlaybackState status) {
        CopyOnWriteArraySet<DeviceListener> scopedListeners = listeners;
        if (scopedListeners == null) {
            return;
        }
        for (DeviceListener listener : scopedListeners) {
            listener.onPlaybackChanged(status);
        }
    }

    /**
     * Joins the configured middleware address and command path, then fills in the {regionId} and
     * {userId} placeholders. Example: a region of 7 and a profile of 42 turn "{regionId}/{userId}"
     * into "7/42". The profile must be non-null.
     */
    private String buildCommandUrl(UserProfile profile) {
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class)
                + configuration.get("local.COMMAND_INVOKE_URL", String.class))
                .replace("{regionId}", String.valueOf(profile.getRegionId()))
                .replace("{userId}", String.valueOf(profile.getProfileId()));
    }

    /**
     * Receives position updates that the receiver sends as plain decimal strings on a custom
     * namespace; a body that is not a number throws NumberFormatException out of the callback.
     * Messages are ignored while the last known state is buffering, so positions sent before a
     * seek completes do not overwrite the state.
     */
    class CastMessageListener implements Cast.MessageReceivedCallback {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            if (lastPlayerStatus != MediaStatus.PLAYER_STATE_BUFFERING) {
                long offset = Long.parseLong(message);
                onPositionUpdate(offset);
            }
        }

        /**
         * Used both to register this listener after the app launches and as the channel that the
         * receiver writes positions to.
         */
        public String getNamespace() {
            return "urn:x-cast:tv.fenlebex.casting";
        }

    }

    /**
     * Flow: fling posts a route selection; onRouteSelected builds the Cast listener and player and
     * calls launchReceiver; onConnected launches the receiver app; the launch result plays any
     * pending request and registers channels; reconnectChannels then requests status and offers
     * true to routeAcquireQueue, which releases the waiting fling.
     */
    private class ChromecastConnection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EventListener {

        private Context context;
        /**
         * Starts as STATE_CONNECTED; only reconnectToRoute sets STATE_INITIALIZING, and
         * onConnected sets it back to STATE_CONNECTED.
         */
        protected int connectionState = STATE_CONNECTED;
        private CastDevice castDevice;
        private GoogleApiClient castSession;
        /**
         * Key is the hash code of the Cast device id widened to long, which is also the
         * CastDevice2 id; fling looks routes up here, so a device must be seen by a scan or by
         * onRouteAdded before it can receive a fling.
         */
        private HashMap<Long, MediaRouter.RouteInfo> routeDevices;
        private String playerId = null;
        /**
         * One-slot handoff that is non-null only while fling waits. Callbacks copy it into a local
         * before offering, because fling sets the field to null as soon as its wait ends.
         */
        private volatile BlockingQueue<Object> routeAcquireQueue = null;
        private MediaRouter mediaRouter;
        private MediaRouteSelector routeSelector;
        private MediaRouter.RouteInfo selectedRoute;
        private MediaRouter.Callback routeCallback;
        /**
         * Streams not yet tried for the current content; a failed load takes the next one from
         * here.
         */
        private Queue<MediaResource> pendingQueue;
        /**
         * Set by every fling before the route check. After a fresh launch it is played if present;
         * if it is null the connection shuts down.
         */
        private DeviceStreamInfo pendingPlayRequest;
        private boolean appLaunched = false;
        private boolean reconnecting = false;
        private boolean ready = false;
        /**
         * Prevents overlapping loads: it is set when a load starts and cleared in the load result
         * or when the load call throws.
         */
        private boolean startingVideo = false;
        private CastMessageListener messageListener;
        /**
         * True only after a successful load and reset by teardown; play, pause, stop and seek do
         * nothing while it is false.
         */
        private boolean mediaLoaded;

        private RemoteMediaPlayer remoteMediaPlayer;

        private String tag = "ChromecastManager";

        private ManagerEvent[] eventTypes = new ManagerEvent[] { ManagerEvent.APPLICATION_PAUSED, ManagerEvent.APPLICATION_RESUMED };

        /**
         * Holds the route id, session id and SSID of the last successful launch, which
         * canRestoreSession later reads.
         */
        private final SharedPreferences preferences;
        @SuppressWarnings("FieldCanBeLocal")
        private Cast.Listener castListener;
        private final static String PREFS_KEY_SESSION_ID = "session-id";
        private final static String PREFS_KEY_ROUTE_ID = "route-id";
        private final static String PREFS_KEY_SSID = "ssid";

        /**
         * Cached receiver app id from configuration, used for the route selector category and for
         * launching or joining the app.
         */
        @SuppressWarnings("ConstantConditions")
        private String getPlayerId() {
            if (playerId == null) {
                playerId = ConfigurationManagerImpl.getInstance().get("local.CHROMECAST_PLAYER_ID", String.class);
            }
            return playerId;
        }

        /**
         * Sets up route discovery and subscribes to application pause and resume events as soon as
         * the object is built, so discovery runs for the lifetime of the connection.
         */
        private ChromecastConnection(final Context context) {
            Logger.debug(tag, "creating ChromecastManager");
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            registerMediaRouter(context);

            EventBus.getInstance().register(this, true, eventTypes);
        }

        private void registerMediaRouter(final Context context) {
            Logger.debug(tag, "registerMediaRouter");
            this.context = context;
            mediaRouter = MediaRouter.getInstance(context);
            // Only routes that can run the configured receiver app match the selector, which also
            // filters the scan results in getDevices.
            routeSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(getPlayerId())).build();
            routeCallback = new RouteCallback();
            // Passive discovery; getDevices temporarily swaps this for an active scan and then
            // restores it.
            mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            routeDevices = new HashMap<Long, MediaRouter.RouteInfo>();
        }

        /**
         * Order: stop media and clear the stored session, tear down the Cast session, then stop
         * route callbacks so that teardown's route change is still handled.
         */
        public void shutdown() {
            Logger.debug(tag, "shutdown");

            disconnectDevice();
            teardown();
            mediaRouter.removeCallback(routeCallback);
        }

        /**
         * Synchronized, so only one fling waits at a time. It must not run on the main thread,
         * because the posted selectRoute would only run after the 30 s wait has expired. The
         * pending request is stored even when the route is unknown.
         */
        public synchronized boolean fling(ContentRequest content, Long seekPosition, final CastDevice2 device, Long expiresAt) {
            final MediaRouter.RouteInfo resolvedRoute = routeDevices.get(device.getId());
            pendingPlayRequest = new DeviceStreamInfo(content.getContentId(), content.getType(), seekPosition, expiresAt);
            if (resolvedRoute == null) {
                Logger.debug(tag, "RouteInfo is null.");
                return false;
            }

            // Same physical device as the current session: no new selection, playback starts on
            // the existing session.
            if (this.castDevice != null && CastDevice.getFromBundle(resolvedRoute.getExtras()) != null && this.castDevice.getDeviceId().equals(CastDevice.getFromBundle(resolvedRoute.getExtras()).getDeviceId())) {
                Logger.debug(tag, "Route already initialized");
                return prepareToPlay(content, seekPosition, expiresAt);
            } else {
                // Created before the selection is posted, so the callbacks triggered by that
                // selection find a queue to offer into.
                routeAcquireQueue = new ArrayBlockingQueue<Object>(1);
                Logger.debug(tag, "Route not initialized");

                // select route
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mediaRouter.selectRoute(resolvedRoute);
                    }
                });

                // wait for route to initialize and connect
                try {
                    // wait for route selection max 30s
                    final Boolean taken = (Boolean) routeAcquireQueue.poll(30, TimeUnit.SECONDS);

                    // Cleared so that later callbacks do not signal into a wait that has already
                    // ended.
                    routeAcquireQueue = null;

                    // true means the session is ready; the content itself is started by the launch
                    // result through pendingPlayRequest.
                    if (taken != null && taken) {
                        return true;
                    } else {
                        Logger.debug(tag, "Route wasn't selected successfully...");
                    }
                } catch (InterruptedException e) {
                    Logger.error(e.getMessage());
                }

                return false;
            }
        }

        @SuppressWarnings("unchecked")
        public List<CastDevice2> getDevices() {
            final BlockingQueue<Object> deviceListQueue = new ArrayBlockingQueue<Object>(1);

            // return the cached devices unless the list is more than 5min "old"
            final boolean listStale = isDeviceListStale();
            // The refresh time is recorded before the scan finishes, so even a scan that times out
            // counts as fresh, and for the next five minutes the map is returned as whatever it
            // then holds.
            if (!listStale) {
                Logger.debug(tag, "Returning cached chromecast devices");
                ArrayList<CastDevice2> devices = new ArrayList<CastDevice2>();
                for (Long id : routeDevices.keySet()) {
                    devices.add(toCastDevice(routeDevices.get(id)));
                }

                return devices;
            }

            Logger.debug(tag, "Refreshing chromecast devices");
            if (lastDeviceRefreshTime != 0) {
                Logger.debug(tag, String.format("Last refresh done %d ms ago", DateUtils3.currentTimeMillis() - lastDeviceRefreshTime));
            }
            lastDeviceRefreshTime = DateUtils3.currentTimeMillis();


            // Clearing happens immediately, so a fling made during the scan finds no route and
            // returns false.
            routeDevices.clear();

            Logger.debug(tag, "getChromecastDevices forcing device list refresh!");
            // invoke in UI thread as Media router api requires
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                }
            });

            new BackgroundTask<Boolean>(new Task<Boolean>() {

                @Override
                public Boolean run() throws Exception {
                    try {
                        // Gives the active scan time to find routes; the collecting callback has
                        // to finish within the caller's 5 s poll, otherwise the caller returns an
                        // empty list.
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        Logger.error(tag, e);
                    }
                    return true;
                }

            }, new RestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean output) {
                    onLoaded(output);
                }

                public void onLoaded(Boolean output) {
                    // onSuccess forwards here and then into onFailure, so the same collection code
                    // runs whether the wait succeeded or failed.
                    onFailure(null);
                }

                @Override
                public void onFailure(Throwable error) {
                    ArrayList<CastDevice2> devices = new ArrayList<CastDevice2>();
                    // reset the route discovery callback
                    mediaRouter.removeCallback(routeCallback);
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                    final int size = mediaRouter.getRoutes().size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) { // go through the list of routes
                            final MediaRouter.RouteInfo route = mediaRouter.getRoutes().get(i);
                            Logger.debug(tag, "Inspecting " + route.getName());
                            // ensure match to selector
                            if (route.matchesSelector(routeSelector)) {
                                try {
                                    // toCastDevice throws when a route's extras hold no
                                    // CastDevice; such routes are logged and skipped.
                                    final CastDevice2 castDevice = toCastDevice(route);
                                    routeDevices.put(castDevice.getId(), route);
                                    Logger.debug(tag, "Adding " + route.getName());
                                    devices.add(castDevice);
                                } catch (Exception e) {
                                    Logger.error(tag, "Something went wrong while trying to determine found cast device (" + route.getName() + ")... " + e.getMessage());
                                }
                            }
                        }
                    }
                    Logger.debug(tag, "queue 2 size: " + devices.size());
                    deviceListQueue.add(devices);
                }
            }).execute();

            Object result;
            try {
                // A list that is not an ArrayList, or a null after the 5 s timeout, falls through
                // to the empty result.
                result = deviceListQueue.poll(5, TimeUnit.SECONDS);
                if (result instanceof ArrayList<?>) {
                    final ArrayList<CastDevice2> list = (ArrayList<CastDevice2>) result;
                    Logger.debug(tag, "getChromecastDevices returns number of chromecast devices:" + list.size());
                    return list;
                }
            } catch (InterruptedException e) {
                Logger.error(tag, e);
            }
            Logger.debug(tag, "getChromecastDevices returns 0 devices:");
            return new ArrayList<CastDevice2>();
        }

        private void setSelectedRoute(final MediaRouter.RouteInfo route) {
            selectedRoute = route;
        }

        /**
         * The id is String.hashCode of the Cast device id widened to long, so the same device gets
         * the same id across scans, matching the keys in routeDevices and in the route callbacks.
         * The route must carry a CastDevice in its extras.
         */
        private CastDevice2 toCastDevice(final MediaRouter.RouteInfo route) {
            long uid = CastDevice.getFromBundle(route.getExtras()).getDeviceId().hashCode();
            return new CastDevice2(uid, DeviceType.CHROMECAST, route.getName(), route.getDescription());
        }

        /**
         * Initializes the Cast Client listener object
         */
        private void initCastClientListener() {
            // onRouteSelected calls this on every selection, replacing the listener;
            // launchReceiver only creates one if none exists yet.
            Logger.debug(tag, "initCastClientListener");
            castListener = new Cast.Listener() {

                @Override
                public void onApplicationDisconnected(int statusCode) {
                    Logger.debug(tag, "onApplicationDisconnected with error code: " + statusCode);

                    notifyStatusChanged(ConnectionState.DISCONNECTED);

                    teardown();
                }

                @Override
                public void onVolumeChanged() {
                    if (isConnected()) {
                        try {
                            if (playbackStatus == null) {
                                Logger.error(tag, "Device status is null!");
                            } else {
                                playbackStatus.setSpeed((float) Cast.CastApi.getVolume(castSession));
                            }
                        } catch (IllegalStateException e) {
                            Logger.error(tag, e);
                        }
                        notifyPlaybackChanged(playbackStatus);
                    }
                }

                @Override
                public void onApplicationStatusChanged() {

                    try {
                        if (castSession != null && castSession.isConnected()) {
                            Logger.debug(tag, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(castSession));
                            BlockingQueue<Object> acquireQueue = routeAcquireQueue;
                            if (Cast.CastApi.getApplicationStatus(castSession) != null && Cast.CastApi.getApplicationStatus(castSession).equals("Ready To Cast") && acquireQueue != null) {

                                notifyStatusChanged(ConnectionState.CONNECTED_IDLE);

                                acquireQueue.offer(true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(tag, e);
                    }
                }

            };
        }

        /**
         * Unregisters the media channel, disconnects the client and clears the device and the
         * loaded flag; the stored session prefs are kept. Exceptions are logged, and the default
         * route is selected afterwards in every case.
         */
        private void teardown() {
            Logger.debug(tag, "Teardown");
            try {
                if (castSession != null) {
                    if (appLaunched) {
                        try {
                            if (remoteMediaPlayer != null) {
                                // Only the media player's namespace is removed here.
                                Cast.CastApi.removeMessageReceivedCallbacks(castSession, remoteMediaPlayer.getNamespace());
                                remoteMediaPlayer = null;
                            }
                        } catch (IOException e) {
                            Logger.error(tag, "Exception while removing application " + e);

                        }
                        appLaunched = false;
                    }
                    if (castSession.isConnected()) {
                        castSession.disconnect();
                    }
                    castSession = null;
                }
                castDevice = null;
                mediaLoaded = false;
            } catch (Exception e) {
                Logger.error(tag, e);
            }

            // Outside the try, so the route is released even when the cleanup above throws.
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        }

        /**
         * Launches the receiver application on chromecast device in order to start media manipulation
         */
        private void launchReceiver() {
            Logger.debug(tag, "Launching receiver");

            if (castListener == null) {
                initCastClientListener();
            }

            Cast.CastOptions.Builder options = new Cast.CastOptions.Builder(castDevice, castListener);
            if (isConnected()) {
                castSession.disconnect();
            }

            castSession = new GoogleApiClient.Builder(context).addApi(Cast.API, options.build()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            castSession.connect();
        }
        
        /**
         * Creates a new player on each route selection; its listeners turn receiver updates into
         * listener notifications.
         */
        private void initRemoteMediaPlayer() {
        	Logger.debug(tag, "initRemoteMediaPlayer");
        	
        	remoteMediaPlayer = new RemoteMediaPlayer();
        	
        	remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
				@Override
                public void onStatusUpdated() {
					MediaStatus status = remoteMediaPlayer.getMediaStatus();
					// Only changes of state notify listeners, and buffering is reported as PAUSED;
					// the stored value also gates CastMessageListener.
					if(status != null && status.getPlayerState() != lastPlayerStatus) {
						lastPlayerStatus = status.getPlayerState();
						Logger.debug(tag, "Previous player status: " + lastPlayerStatus + ", current status: " + status.getPlayerState());
						switch (status.getPlayerState()) {
						case MediaStatus.PLAYER_STATE_PLAYING:
							notifyStatusChanged(ConnectionState.PLAYING);
							break;
						case MediaStatus.PLAYER_STATE_PAUSED:
							notifyStatusChanged(ConnectionState.PAUSED);
							break;
						case MediaStatus.PLAYER_STATE_BUFFERING:
							notifyStatusChanged(ConnectionState.PAUSED);
							break;
						case MediaStatus.PLAYER_STATE_IDLE:
							notifyStatusChanged(ConnectionState.CONNECTED_IDLE);
							break;
						}
					}
                }
            });
        	
        	remoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
				@Override
                public void onMetadataUpdated() {
					Logger.debug(tag, "MediaControlChannel onMetadataUpdated");
					// Reads the content id and type code that startVideo attached as custom data.
					// When the receiver reports a content id different from the state's title, the
					// state is updated and listeners are notified; the title, subtitle and image
					// are only logged.
					MediaInfo mi = remoteMediaPlayer.getMediaInfo();
					if(mi != null) {
						MediaMetadata metadata = mi.getMetadata();
                        String title = null;
                        String subtitle = null;
                        Uri imageUrl = null;
						if(metadata != null) {
							title = metadata.getString(MediaMetadata.KEY_TITLE);
                            subtitle = metadata.getString(MediaMetadata.KEY_ARTIST);
                            if (subtitle == null) {
                                subtitle = metadata.getString(MediaMetadata.KEY_STUDIO);
                            }

                            List<WebImage> images = metadata.getImages();

                            if (images != null && !images.isEmpty()) {
                                imageUrl = images.get(0).getUrl();
                            }
						}
                        Logger.debug(tag, "Media info -> " + title + " " + subtitle + ", image url: " + imageUrl);
						
						JSONObject customMeta = mi.getCustomData();
						if(customMeta != null) {
							try {
								String contentId = customMeta.getString("content_id");
								// Example: custom data {"content_id":"p9","content_type":3} gives
								// PROGRAM with id p9.
								MediaType2 type = toMediaType(customMeta.getInt("content_type"));
								Logger.debug(tag, "Custom data: " + type + ", " + contentId);
                                // Only JSONException is caught here, so playbackStatus and its
                                // title must be non-null when metadata arrives.
                                if (!playbackStatus.getTitle().equals(contentId)) {
                                    playbackStatus.setTitleAndMediaType(contentId, type);
                                    notifyPlaybackChanged(playbackStatus);
                                }
							} catch (JSONException e) {
								Logger.error(tag, e);
							}
						}
					}
                }

            });        	
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.debug(tag, "OnConnectionFailed called");
            teardown();
        }

        /**
         * Called when Google Play services has been connected to the device.
         */
        @Override
        public void onConnected(Bundle connectionHint) {
            Logger.debug(tag, "onConnected called");
            if (reconnecting) {
                reconnecting = false;
                reconnectChannels(connectionHint);
            } else {
                if (castSession == null) {
                    Logger.debug(tag, "something wrong, api client is null! " + connectionHint);
                }

                // A client that is not connected only has its connection state reset from
                // initializing; nothing is launched.
                if (!isConnected()) {
                    if (connectionState == STATE_INITIALIZING) {
                        setConnectionState(STATE_CONNECTED);
                    }
                    return;
                }
                notifyStatusChanged(ConnectionState.CONNECTED);

                try {
                    if (connectionState == 5) {
                        Cast.CastApi.joinApplication(castSession, getPlayerId()).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {

                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                result.getStatus();
                            }

                        });
                    } else {
                    	Cast.CastApi.launchApplication(castSession, getPlayerId(), false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {

                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                Status status = result.getStatus();
                                Logger.debug(tag, "result: " + result.getStatus().getStatusCode() + " status.isSuccess() " + status.isSuccess());
                                if (!status.isSuccess()) {
                                    return;
                                }
                                Logger.debug(tag, "Connected to: " + result.getApplicationMetadata().getName());
                                String app_status = result.getApplicationStatus();
                                boolean wasLaunched = result.getWasLaunched();
                                Logger.debug(tag, "Application status " + app_status);
                                Logger.debug(tag, "Was launched " + wasLaunched);

                                // A fresh launch with nothing pending shuts the connection down
                                // and reports DISCONNECTED; with a pending request, preparation
                                // starts and the session is still saved below.
                                if (wasLaunched) {
                                    if (pendingPlayRequest == null) {
                                        shutdown();
                                        clearSessionPrefs();
                                        notifyStatusChanged(ConnectionState.DISCONNECTED);
                                        return;
                                    } else {
                                        prepareToPlay(new ContentRequest(pendingPlayRequest.getContentId(), pendingPlayRequest.getType()), 
                                        		pendingPlayRequest.getStartTime(), pendingPlayRequest.getEndTime());
                                    }
                                } else {
                                    // The app was already running, so this session joins it;
                                    // JOINED is announced only when a session restore had set the
                                    // state to initializing.
                                    Logger.debug(tag, "Connect on sync mode!!!");
                                    if (connectionState == STATE_INITIALIZING) {
                                        setConnectionState(STATE_CONNECTED);
                                        notifyStatusChanged(ConnectionState.JOINED);
                                    }
                                }

                                // selectedRoute was set in onRouteSelected before the launch;
                                // these three values are what canRestoreSession and
                                // reconnectToRoute read later.
                                preferences.edit().putString(PREFS_KEY_ROUTE_ID, selectedRoute.getId()).apply();
                                preferences.edit().putString(PREFS_KEY_SESSION_ID, result.getSessionId()).apply();
                                preferences.edit().putString(PREFS_KEY_SSID, getWifiSsid()).apply();

                                appLaunched = true;

                                // Position messages and media channel messages are both registered
                                // only after a successful launch; remoteMediaPlayer was created in
                                // onRouteSelected.
                                messageListener = new CastMessageListener();
                                try {
                                    Cast.CastApi.setMessageReceivedCallbacks(castSession, messageListener.getNamespace(), messageListener);
                                    Cast.CastApi.setMessageReceivedCallbacks(castSession, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                                    
                                } catch (IOException e) {
                                    Logger.error(tag, e);
                                }

                                // Requests the receiver status, and a successful result releases a
                                // fling that is waiting on routeAcquireQueue.
                                reconnectChannels(null);

                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        }

        /**
         * Notifies that connection is being re-established.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            // Makes the next onConnected take the channel re-registration path instead of
            // launching again.
            Logger.debug(tag, "onConnectionSuspended " + cause);
            reconnecting = true;
        }

        private String getWifiSsid() {
            // Returns null when the platform provides no connection info; the value is stored at
            // launch and compared during restore.
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                return connectionInfo.getSSID();
            }
            return null;
        }

        /**
         * Re-registers the media channel and requests the current player status.
         */
        private void reconnectChannels(Bundle hint) {
            Logger.debug(tag, "reconnectChannels " + (hint != null ? hint.toString() : "null"));
            if (hint != null && hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                Logger.error(tag, "App is no longer running");
                teardown();
            } else {
                try {
                	Cast.CastApi.setMessageReceivedCallbacks(castSession, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
            if (!isConnected() || remoteMediaPlayer == null) {
                teardown();
            } else {

                remoteMediaPlayer.requestStatus(castSession).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Logger.error(tag, "Failed to request status.");
                        } else {
                            Logger.debug(tag, "onResult: " + result.getStatus() + " " + result.getCustomData());

                            BlockingQueue<Object> acquireQueue = routeAcquireQueue;
                            if (acquireQueue != null && acquireQueue.offer(true)) {
                                notifyStatusChanged(ConnectionState.CONNECTED);
                            }
                        }
                    }

                });
            }

        }

        /**
         * Resolves the streams and metadata of the content in the background and starts its playback.
         * 
         * @param content
         *            the content to play.
         * @param startTime
         *            the start position.
         * @param expiresAt
         *            the expiration passed to the playback state.
         */
        private boolean prepareToPlay(final ContentRequest content, final Long startTime, final Long expiresAt) {
        	Logger.debug(tag, "prepareToPlay Content id:" + content.getContentId() + " , type: " + content.getType() + ", seekPosition: " + startTime);

            new BackgroundTask<PlaybackRequest>(new Task<PlaybackRequest>() {
                @Override
                public PlaybackRequest run() throws Exception {
                    List<MediaResource> resources = MediaResourceProvider.getInstance().findResources(content, false);
                    // Emptied here on the background thread, then replaced with the request's
                    // queue in onPrepared.
                    pendingQueue = new LinkedList<MediaResource>();
                    Queue<MediaResource> queue = new LinkedList<MediaResource>();

                    if (resources != null && !resources.isEmpty()) {
                        Iterator<MediaResource> iterator = resources.iterator();
                        while (iterator.hasNext()) {
                            MediaResource mediaResource = iterator.next();
                            try {
                                if (mediaResource.isSignOauth()) {
                                    mediaResource.doOauthSign();
                                }
                                queue.add(mediaResource);
                            } catch (Exception e) {
                                Logger.error(tag, "Exception occurred on prepare stream: ", e);
                            }
                            // Each resource is removed from the returned list once handled,
                            // whether or not signing succeeded; only signed or unsigned-but-valid
                            // ones reach the queue.
                            iterator.remove();
                        }
                    }

                    long duration = 0;
                    String title = "";
                    String subtitle = "";
                    String imageUrl = "";
                    // Example: a current program from 20:00 to 21:00 gives a duration of 3,600,000
                    // ms. Without a program the channel name and icon are used with duration 0;
                    // with neither, no playback starts.
                    if (content.getType() == MediaType2.CHANNEL) {
                        // get duration for fling
                        Program program;
                        UserChannel channel;
                        long startMillis = 0;
                        long endMillis = 0;
                        try {
                            channel = ChannelManagerImpl.getInstance().getChannel(content.getContentId());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            channel = null;
                        }
                        try {
                            program = EpgManager.getInstance().getNextProgram(content.getContentId());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            program = null;
                        }
                        if (program != null) {
                            startMillis = program.getStartMillis();
                            endMillis = program.getEndMillis();

                            duration = endMillis - startMillis;
                            title = ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId());
                            subtitle = channel != null ? channel.getChannelName() : "";
                            imageUrl = program.getImageUrl();
                        } else if (channel != null) {
                            title = channel.getChannelName();
                            imageUrl = channel.getIconUrl();
                        } else {
                            return null;
                        }

                    } else if (content.getType() == MediaType2.PROGRAM) {
                        Program program;
                        RecordingItem recording;
                        long startMillis = 0;
                        long endMillis = 0;
                        try {
                            program = EpgManager.getInstance().getProgram(content.getContentId());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            program = null;
                        }
                        try {
                            recording = ContentManager.getInstance().getRecordingForProgram(content.getContentId());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            recording = null;
                        }
                        if (recording != null) {
                            startMillis = recording.getStart().getTime();
                            endMillis = recording.getEnd().getTime();

                            duration = endMillis - startMillis;
                            try {
                                subtitle = ChannelManagerImpl.getInstance().getChannel(EpgManager.getInstance().getProgram(content.getContentId()).getChannelId()).getChannelName();
                            } catch (Exception e) {
                                Logger.error(tag, e);
                            }
                        }

                        if (program != null) {
                            title = ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId());
                            imageUrl = program.getImageUrl();
                        }

                    } else if (content.getType() == MediaType2.MOVIE) {
                        ResourcedContentRequest resourcedContentRequest = (ResourcedContentRequest) content;
                        ContentInfo contentInfo = StoreManager.getInstance().getContentInfo(resourcedContentRequest.getTitle());
                        if (contentInfo != null) {
                            title = ParentalControl.maskTitle(contentInfo.getTitle(), resourcedContentRequest);
                            imageUrl = contentInfo.getPoster();
                            duration = resourcedContentRequest.getOffset();
                        }

                    } else if (content.getType() == MediaType2.RECORDING) {
                        RecordingItem rec;
                        try {
                            rec = ContentManager.getInstance().getRecordingById(content.getContentId());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            rec = null;
                        }
                        // An unknown recording stops the preparation; its program and channel only
                        // add an image and a subtitle.
                        if (rec != null) {
                            title = ParentalControl.maskTitle(rec.getTitle(), rec, rec.getChannelId());
                        } else {
                            Logger.debug(tag, "Recording is null");
                            return null;
                        }
                        if (rec.getProgramId() != null) {
                            Program program;
                            try {
                                program = EpgManager.getInstance().getProgram(rec.getProgramId());
                            } catch (Exception e) {
                                Logger.error(tag, e);
                                program = null;
                            }
                            if (program != null) {
                                imageUrl = program.getImageUrl();
                            }
                        }
                        if (rec.getChannelId() != null) {
                            UserChannel channel;
                            try {
                                channel = ChannelManagerImpl.getInstance().getChannel(rec.getChannelId());
                            } catch (Exception e) {
                                Logger.error(tag, e);
                                channel = null;
                            }
                            if (imageUrl.isEmpty() && channel != null) {
                                imageUrl = channel.getIconUrl();
                            }
                            subtitle = ParentalControl.maskTitle(rec.getTitle(), rec, rec.getChannelId());
                        }
                        duration = rec.getDuration();
                    }

                    // Checked after the metadata so that every type goes through the same test for
                    // a playable stream.
                    if (queue.isEmpty()) {
                        Logger.error(tag, "Cannot fling content to chromecast! No valid SRC found!");
                        return null;
                    }

                    // A start past the duration restarts from 0. Example: a start of 4,000,000
                    // against 3,600,000 gives 0; with duration 0, any positive start becomes 0.
                    // startTime is unboxed, so it must be non-null.
                    return new PlaybackRequest(content.getContentId(), content.getType(), queue, title, subtitle, expiresAt, duration, imageUrl, startTime > duration ? 0 : startTime);
                }
            }, new RestCallback<PlaybackRequest>() {
                @Override
                public void onSuccess(PlaybackRequest output) {
                    onPrepared(output);
                }

                public void onPrepared(PlaybackRequest output) {
                    // A null result notifies no one, even though the caller already received true.
                    if (output != null) {
                        pendingQueue = output.getQueue();
                        MediaResource pendingStream = pendingQueue.poll();
                        String id = output.getContentId();
                        long duration = output.getDuration();
                        long startPosition = output.getStartPosition();
                        MediaType2 type = output.getType();
                        Long expiration = output.getExpiresAt();
                        String title = output.getTitle();
                        String subtitle = output.getSubtitle();
                        String imageUrl = output.getImageUrl();
                        // playbackStatus must already exist, which onRouteSelected guarantees; the
                        // first stream's resource is recorded in the state before loading.
                        notifyPlaybackChanged(playbackStatus.setPlayback(id, type, pendingStream, duration, startPosition, expiration));
                        startVideo(pendingStream.getSrc(), title, subtitle, imageUrl, startPosition, id, toMediaTypeCode(type));
                    }
                }
            }).execute();

            return true;
        }

        /**
         * A call made while a load is running is dropped. Type code 1 is streamed as live and
         * every other code as buffered. The custom data carries the id and type for
         * onMetadataUpdated. A failed load retries with the next queued stream and the same
         * metadata until the queue is empty.
         */
        private void startVideo(final String url, final String title, final String subtitle, final String imageUrl, final Long startPosition, final String id, final int type) {
            Logger.debug(tag, "StartVideo called for url " + url + " and name " + title + " with start position " + startPosition + " and image url: " + imageUrl);

            if (startingVideo) {
                return;
            }
            startingVideo = true;

            MediaMetadata media = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

            media.putString(MediaMetadata.KEY_TITLE, title);
            media.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            JSONObject customData = null;
            try {
                customData = new JSONObject();
                customData.put("content_id", id);
                customData.put("content_type", type);
            } catch (JSONException e) {
                Logger.error(tag, e);
            }

            if (imageUrl != null && !imageUrl.isEmpty()) {
                try {
                    media.addImage(new WebImage(Uri.parse(imageUrl)));
                } catch (Exception e) {
                    Logger.error(tag, "Error parsing imageUrl: " + imageUrl, e);
                }
            }
                       
            // channels are streamed live, everything else buffered
            int streamType;
            // Code 1 is what toMediaTypeCode returns for CHANNEL; code 0 for unmapped types is
            // also buffered.
            if(type == 1) {
            	streamType = MediaInfo.STREAM_TYPE_LIVE;
            } else {
            	streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            }
            
            Logger.debug(tag, String.format("trying to play %s", url));
            final MediaInfo mediaInfo = new MediaInfo.Builder(url).setStreamType(streamType).setContentType("video/mp4").setMetadata(media).setCustomData(customData).build();
            
            try {
	            // Autoplays from startPosition; if the player or session is missing, the exception
	            // is caught below and the flag is reset.
	            remoteMediaPlayer.load(castSession, mediaInfo, true, startPosition).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
	                @Override
	                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
	                    Logger.debug(tag, "Video load resulted in " + result.getStatus().getStatusMessage() + " json: " + result.getCustomData());
	                    // Reset before the retry, so the recursive startVideo call is not dropped
	                    // by the guard.
	                    startingVideo = false;
	                    if (result.getStatus().isSuccess()) {
	                        mediaLoaded = true;
	                        Logger.debug(tag, "Video loaded successfully");
	                    } else {
	                        // try the next available stream
	                        if (!pendingQueue.isEmpty()) {
	                            MediaResource pendingStream = pendingQueue.poll();
	                            String newUrl = pendingStream.getSrc();
	                            playbackStatus.setMediaSubtype(pendingStream);
	                            startVideo(newUrl, title, subtitle, imageUrl, startPosition, id, type);
	                        }
	                        Logger.debug(tag, "Failed to load video");
	                    }
	                }
	
	            });
            } catch(Exception ex) {
            	Logger.error(tag, ex);
            	startingVideo = false;
            }
        }

        /**
         * Sets the volume of the cast receiver.
         * 
         * @param volume
         *            the volume to set.
         */
        public void setVolume(final double volume) {
            if (isConnected() && selectedRoute != null) {
                try {
                    Cast.CastApi.setVolume(castSession, volume);
                    playbackStatus.setSpeed((float) volume);
                } catch (IOException e) {
                    Logger.error(tag, "Unable to set volume.", e);
                }
            }
        }

        /**
         * Sets the position at which the currently playing stream should be.
         * 
         * @param positionMillis
         *            the position to seek the remote player to.
         */
        public void seekTo(long positionMillis) {
            if (isConnected() && remoteMediaPlayer != null && mediaLoaded) {

                try {
                    Logger.debug(tag, "Set position to: " + positionMillis);
                    lastPlayerStatus = MediaStatus.PLAYER_STATE_BUFFERING;
                    remoteMediaPlayer.seek(castSession, positionMillis);
                } catch (IllegalStateException e) {
                    Logger.error(tag, e);
                }
            }

        }

        /**
         * Like pause and stop, this sends the command only with a connected session, a player and
         * loaded media.
         */
        private void play() {
            Logger.debug(tag, "Play command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && mediaLoaded) {
                try {
                	remoteMediaPlayer.play(castSession);
                } catch (IllegalStateException e) {
                    Logger.error(tag, e);
                }
            }
        }

        private void pause() {
            Logger.debug(tag, "Pause command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && mediaLoaded) {
                try {
                	remoteMediaPlayer.pause(castSession);
                } catch (IllegalStateException e) {
                    Logger.error(tag, e);
                }
            }
        }

        private void stop() {
            Logger.debug(tag, "Stop command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && mediaLoaded) {
                try {
                	remoteMediaPlayer.stop(castSession);
                } catch (IllegalStateException e) {
                    Logger.error(tag, e);
                }
            }
        }

        /**
         * Checks whether or not the {@code GoogleApiClient} has been connected.
         */
        public final boolean isConnected() {
            return castSession != null && castSession.isConnected();
        }

        /*
         * Constants that indicate the connection state to the device
         */
        private static final int STATE_INITIALIZING = 1;

        private static final int STATE_CONNECTED = 2;

        /**
         * Needs a stored session and route. A null SSID accepts any stored network; otherwise the
         * stored SSID must match. Example: stored "Home" with new "Home" gives true, "Office"
         * gives false, and null gives true.
         */
        public boolean canRestoreSession(String newSsid) {
            final String sessionId = preferences.getString(PREFS_KEY_SESSION_ID, null);
            final String routeId = preferences.getString(PREFS_KEY_ROUTE_ID, null);
            final String ssid = preferences.getString(PREFS_KEY_SSID, null);
            if (sessionId != null && routeId != null) {
                if (newSsid == null || (ssid != null && ssid.equals(newSsid))) {
                    Logger.debug(tag, "Found session info in the preferences, so proceed with an attempt to reconnect if possible");
                    return true;
                }
            }
            return false;
        }

        /**
         * When already connected, listeners just get the current state again and JOINED. Otherwise
         * the stored route id is looked up among the router's current routes; a route that is no
         * longer present means nothing is restored.
         */
        public void reconnectToSession(String newSsid) {
            if (isConnected()) {
                Logger.debug(tag, "Device already connected to chromecast!");
                if (playbackStatus != null) {
                    notifyPlaybackChanged(playbackStatus);
                    notifyStatusChanged(ConnectionState.JOINED);
                }
                return;
            }
            final String routeId = preferences.getString(PREFS_KEY_ROUTE_ID, null);
            if (canRestoreSession(newSsid)) {
                final List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
                MediaRouter.RouteInfo routeInfo = null;
                if (routes != null) {
                    for (MediaRouter.RouteInfo route : routes) {
                        if (route.getId().equals(routeId)) {
                            routeInfo = route;
                            break;
                        }
                    }
                }
                if (routeInfo != null) {
                    reconnectToRoute(routeInfo);
                } else {
                    Logger.debug(tag, "There is no session to restore");
                }
            } else {
                Logger.debug(tag, "There is no session to restore");
            }
        }

        /**
         * Restores only when the route's description starts with the fixed receiver prefix. It
         * either posts a route selection, which goes through onRouteSelected and a relaunch, or
         * reconnects an existing idle client.
         */
        private void reconnectToRoute(MediaRouter.RouteInfo route) {
            if (isConnected()) {
                Logger.debug(tag, "Device already connected!");
                return;
            }

            final String sessionId = preferences.getString(PREFS_KEY_SESSION_ID, null);
            final String routeId = preferences.getString(PREFS_KEY_ROUTE_ID, null);
            Logger.debug(tag, "Reconnect: sessionId=" + sessionId + ", routeId=" + routeId);
            if (sessionId == null || routeId == null) {
                return;
            }

            final CastDevice device = CastDevice.getFromBundle(route.getExtras());
            String description = route.getDescription();
            if (device != null) {
                Logger.debug(tag, "Can disconnect: " + route.canDisconnect());
                Logger.debug(tag, "Description: " + route.getDescription());
                Logger.debug(tag, "Matches selector: " + route.matchesSelector(routeSelector));
                Logger.debug(tag, "Route name: " + route.getName());
            }

            if (device != null) {
                if (description == null || !description.startsWith("BeeTVCastPlayer")) {
                    Logger.debug(tag, "Can not restore session. Other application connected.");
                } else {
                    Logger.debug(tag, "Trying to acquire Cast Client for " + device);
                    this.castDevice = device;
                    if (castSession == null) {
                        Logger.debug(tag, "Acquiring connection to Google Play services for " + this.castDevice.getFriendlyName());
                        // Marks the restore so onConnected announces JOINED when it finds the app
                        // already running.
                        setConnectionState(STATE_INITIALIZING);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mediaRouter.selectRoute(route);
                            }
                        });
                    } else if (!castSession.isConnected() && !castSession.isConnecting()) {
                        castSession.connect();
                    }
                }
            } else {
                Logger.debug(tag, "Can not restore session. Application not running any more.");
            }
            // The stored session is cleared after any attempt past the id check, so each saved
            // session is tried at most once until a launch stores it again.
            clearSessionPrefs();
        }

        /**
         * Only an actual change is stored and logged.
         */
        public final void setConnectionState(int connectionState) {
            if (this.connectionState != connectionState) {
                this.connectionState = connectionState;
                Logger.debug(tag, "Device is reconnected!");
            }
        }

        /**
         * Clearing the prefs first stops restoreSession from reattaching; the session itself stays
         * open, and stop only acts on loaded media.
         */
        private void disconnectDevice() {
            Logger.debug(tag, "Disconnect device");
            clearSessionPrefs();
            stop();
        }

        private void clearSessionPrefs() {
            preferences.edit().remove(PREFS_KEY_SSID).apply();
            preferences.edit().remove(PREFS_KEY_ROUTE_ID).apply();
            preferences.edit().remove(PREFS_KEY_SESSION_ID).apply();
        }

        /**
         * Passing the current SSID limits restoring to the network the session was saved on.
         */
        private void restoreLastSession() {
            Logger.debug(tag, "Restore session");
            reconnectToSession(getWifiSsid());
        }

        @Override
        public void onEventReceived(ManagerEvent event, Event dataEvent) {
            if (event == ManagerEvent.APPLICATION_PAUSED) {
                paused = true;
                Logger.debug(tag, "On paused");
            } else if (event == ManagerEvent.APPLICATION_RESUMED) {
                paused = false;
                Logger.debug(tag, "On resumed");
            }
        }

        /**
         * Codes 1 and 2 both map to CHANNEL; unknown codes give null.
         */
        private MediaType2 toMediaType(int type) {
            switch (type) {
                case 1:
                    return MediaType2.CHANNEL;
                case 2:
                    return MediaType2.CHANNEL;
                case 3:
                    return MediaType2.PROGRAM;
                case 4:
                    return MediaType2.RECORDING;
                case 5:
                    return MediaType2.MOVIE;
                case 6:
                    return MediaType2.MOVIE_TRAILER;
            }

            return null;
        }

        /**
         * Inverse mapping: CHANNEL always gives 1, so a receiver code of 2 comes back as 1;
         * unmapped types give 0.
         */
        private int toMediaTypeCode(MediaType2 type) {
            switch (type) {
                case PROGRAM:
                    return 3;
                case CHANNEL:
                    return 1;
                case MOVIE:
                    return 5;
                case RECORDING:
                    return 4;
                case MOVIE_TRAILER:
                    return 6;
                default:
                    break;
            }

            return 0;
        }

        /**
         * Tracks cast routes as they are added, removed, selected and unselected.
         */
        private final class RouteCallback extends MediaRouter.Callback {

            /**
             * Called when a media route is added. A route that is the currently selected one is stored and announced.
             * 
             * @param router
             *            an instance of the {@link MediaRouter}.
             * @param route
             *            the route that was added.
             */
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                try {
                	
                	if(mediaRouter != null && mediaRouter.getSelectedRoute() != null 
                    		&& mediaRouter.getSelectedRoute().getId().equalsIgnoreCase(route.getId())) {
                    	long deviceUid = CastDevice.getFromBundle(route.getExtras()).getDeviceId().hashCode();
                    	
                    	routeDevices.put(deviceUid, route);
                        Logger.debug(tag, "Device " + route.getName() + "  " + deviceUid + ", to which we are connected, added.");
                	
                        EventBus.getInstance().dispatch(ManagerEvent.CAST_DEVICE_ADDED, new CastDeviceEvent(deviceUid, true));
                    } else {
                    	Logger.debug(tag, String.format("Possible cast device added: %s %s", router.getSelectedRoute().getName(), route.getName()));
                    }
                } catch (Exception e) {
                    Logger.error(tag, "Something went wrong while trying to determine cast device (" + route.getName() + ")... " + e.getMessage());
                }
            }

            /**
             * Called when a media route is removed. The route is dropped from the known devices and the removal is announced.
             * 
             * @param router
             *            an instance of the {@link MediaRouter}.
             * @param route
             *            the route that was removed.
             */
            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            	if(route == null) {
            		Logger.warn(tag, "onRouteRemoved route is null");
            		return;
            	}
            	if(route.getExtras() == null) {
            		Logger.warn(tag, "onRouteRemoved route extras is null");
            		return;
            	}
            	if(CastDevice.getFromBundle(route.getExtras()) == null) {
            		Logger.warn(tag, "onRouteRemoved getFromBundle route extras is null");
            		return;
            	}
            	
                long deviceUid = CastDevice.getFromBundle(route.getExtras()).getDeviceId().hashCode();
                
            	if (mediaRouter != null && mediaRouter.getSelectedRoute() != null && mediaRouter.getSelectedRoute().getId().equalsIgnoreCase(route.getId())) {
                	Logger.debug(tag, "Device " + route.getName() + ", " + deviceUid + ", to which we were connected, was removed.");
                } else {
                	Logger.debug(tag, String.format("Cast device removed: %s", route.getName()));
                }
                
                if(routeDevices != null) {
                    routeDevices.remove(deviceUid);                  
                    EventBus.getInstance().dispatch(ManagerEvent.CAST_DEVICE_REMOVED, new CastDeviceEvent(deviceUid, false));
                }
            }

            /**
             * Called when the route is unselected.
             * 
             * @param router
             *            an instance of the {@link MediaRouter}.
             * @param route
             *            the route that was unselected.
             */
            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                Logger.debug(tag, String.format("Cast device unselected: %s %s", router.getSelectedRoute().getName(), route.getName()));
                setSelectedRoute(null);
                teardown();
            }

            /**
             * Called when a media route is selected.
             */
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Logger.debug(tag, String.format("onRouteSelected callback : %s %s %s", router.getSelectedRoute().getName(), route.getName(), route.toString()));

                playbackStatus = new PlaybackState();
                notifyPlaybackChanged(playbackStatus.setDescription(route.getName()));
                notifyStatusChanged(ConnectionState.CONNECTING);

                setSelectedRoute(route);
                initCastClientListener();
                initRemoteMediaPlayer();
                castDevice = CastDevice.getFromBundle(route.getExtras());
                if (castDevice != null) {
                    Logger.debug(tag, "onRouteSelected device not null");
                    launchReceiver();
                } else {
                    Logger.debug(tag, "onRouteSelected device IS null");
                }
            }
        }

        /**
         * Carries the background preparation result to the main callback; the queue holds the
         * streams in order of preference.
         */
        private class PlaybackRequest {
            private MediaType2 type;
            private Queue<MediaResource> queue;
            private String title;
            private String subtitle;
            private Long expiresAt;
            private long duration;
            private String imageUrl;
            private long startPosition;
            private String contentId;

            public PlaybackRequest(String contentId, MediaType2 type, Queue<MediaResource> queue, String title, String subtitle, Long expiresAt, long duration, String imageUrl,
                    long startPosition) {
                super();
                this.contentId = contentId;
                this.type = type;
                this.queue = queue;
                this.title = title;
                this.subtitle = subtitle;
                this.expiresAt = expiresAt;
                this.duration = duration;
                this.imageUrl = imageUrl;
                this.startPosition = startPosition;
            }

            public MediaType2 getType() {
                return type;
            }

            public Long getExpiresAt() {
                return expiresAt;
            }

            public long getDuration() {
                return duration;
            }

            public Queue<MediaResource> getQueue() {
                return queue;
            }

            public String getTitle() {
                return title;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public long getStartPosition() {
                return startPosition;
            }

            public String getContentId() {
                return contentId;
            }
        }
    }

    /**
     * Starts initialization when no connection exists; since that finishes in a background task,
     * this call may still see null and return an empty list.
     */
    public List<CastDevice2> getDevices() {
        if (chromecastManager == null) {
            initChromecastManager();
        }
        if (chromecastManager != null) {
            return chromecastManager.getDevices();
        } else {
            return new ArrayList<CastDevice2>();
        }
    }

    /**
     * Returns the playback state's title; it throws NullPointerException before the first route
     * selection.
     */
    public String getCurrentDeviceId() {
        return playbackStatus.getTitle();
    }

    /**
     * Called from the message callback; the receiver's position is stored in the state's duration
     * field, and nothing is stored or announced while the application is paused.
     */
    protected void onPositionUpdate(long position) {
        if (paused) {
            return;
        }
        playbackStatus.setDuration(position);
        notifyPlaybackChanged(playbackStatus);
    }

    /**
     * Shuts the connection down and drops it, so getDevices can build a new one later.
     */
    private void shutdownManager() {
        Logger.debug(LOG_TAG, "shutdownChromecastManager");
        if (chromecastManager != null) {
            chromecastManager.shutdown();
        }
        chromecastManager = null;
    }

    /**
     * Any existing connection is shut down first. The current device is loaded in the background
     * and the connection is created only for device types other than STB and Android STB; the
     * second null check avoids building two when several inits overlap.
     */
    private void initChromecastManager() {
        if(chromecastManager != null) {
        	shutdownManager();
        }
        new BackgroundTask<CastDevice2>(new Task<CastDevice2>() {
            @Override
            public CastDevice2 run() throws Exception {
                return load();
            }

            public CastDevice2 load() throws Exception {
                return DeviceManagerImpl.getInstance().getCurrentDevice();

            }
        }, new RestCallback<CastDevice2>() {
            @Override
            public void onSuccess(CastDevice2 output) {
                onDeviceLoaded(output);
            }

            public void onDeviceLoaded(CastDevice2 currentDevice) {
                if(currentDevice.getDeviceType() == DeviceType.ANDROID_STB || currentDevice.getDeviceType() == DeviceType.STB) {
                    Logger.debug(LOG_TAG, "will not create chromecast manager on non-STB device");
                    return;
                }

                if (chromecastManager != null) {
                    Logger.debug(LOG_TAG, "chromecast manager already created");
                    return;
                }
                chromecastManager = new ChromecastConnection(InitializationManager.getInstance().getContext());
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.error(LOG_TAG, "Cannot inif chromecast manager because cannot determin current device!", error);
            }
        }).execute();
    }

    /**
     * The theme value selects the bit mask: 1 gives STB|ANDROID_STB, 2 gives CAST, 3 gives all
     * three, and anything else, including a value that fails to parse, gives 0.
     */
    public int getSupportedDeviceTypes() {
        int type = 0;
        int feature = 0;
        try {
            feature = Integer.parseInt(ThemeManager.getInstance().get("feature-fling", String.class));
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        switch (feature) {
            case 1:
                type = DeviceTypeMask.STB.value() | DeviceTypeMask.ANDROID_STB.value();
                break;
            case 2:
                type = DeviceTypeMask.CAST.value();
                break;
            case 3:
                type = DeviceTypeMask.STB.value() | DeviceTypeMask.ANDROID_STB.value() | DeviceTypeMask.CAST.value();
                break;
        }
        return type;
    }

}
