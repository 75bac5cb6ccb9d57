/*
 * Collects viewing and interaction statistics from application events and uploads them in batches.
 * onEventReceived turns license, lifecycle and login events into enabling, disabling and timer
 * scheduling. Player status changes open and close one timed watch per media kind through
 * startWatch and the stop methods. Closed watches, bookmarks and ad views go through queueEvent
 * into pendingEvents. flushEvents posts that list as a JSON array, clears it and re-arms the
 * one-shot timer, either from FlushTask or when the queue grows past twenty. init must run first,
 * since the constructor registers with the event bus.
 */
package tv.fenlebex.library.managers.statistics.event;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.AdvertisementWatchedEvent;
import tv.fenlebex.library.managers.events.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.ChannelSetEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.statistics.api.StatisticsService;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;

public class StatisticsManager implements EventListener, StatisticsService {

    private final static String logTag = StatisticsManager.class.getSimpleName();
    /**
     * Every event kind handled in onEventReceived; a branch for a kind missing from this list
     * would not run.
     */
    private static ManagerEvent[] subscribedEvents = new ManagerEvent[]{
            ManagerEvent.CHANNEL_SET,
            ManagerEvent.USER_LOGGED_IN,
            ManagerEvent.USER_LOGGED_OUT,
            ManagerEvent.BOOKMARK_ADDED,
            ManagerEvent.PLAYER_STATUS_CHANGED,
            ManagerEvent.LICENSE_REFRESHED,
            ManagerEvent.APPLICATION_PAUSED,
            ManagerEvent.APPLICATION_RESUMED,
            ManagerEvent.APPLICATION_STARTED,
            ManagerEvent.APPLICATION_DESTROYED,
            ManagerEvent.ADVERTISEMENT_WATCHED
    };
    private static StatisticsService instance;
    /**
     * One-shot timer for the next flush, replaced by a new Timer on each schedule because a
     * cancelled Timer cannot be reused.
     */
    private Timer flushTimer;
    /**
     * Set only from the user statistics license in refreshLicense and cleared on logout, pause or
     * destroy. It gates channel tracking, scheduling and sending.
     */
    private boolean enabled = false;
    /**
     * Seconds between flushes, read once in the constructor; zero stops scheduleFlush from arming
     * the timer.
     */
    private int intervalSeconds;
    /**
     * Assigned only by CHANNEL_SET and not cleared in this class, so once both values are known a
     * currently-watched event is added at every enabled flush.
     */
    private String currentChannelUid;
    private ChannelType2 currentChannel;
    /**
     * Reloaded from configuration at each channel switch; a previous channel watched for fewer
     * seconds than this is dropped.
     */
    private int minTvWatchSeconds;
    /**
     * At most one open watch per media kind. Null means none, including when building the event
     * failed.
     */
    private VodWatchedEvent currentMovieWatch;
    private VodTrailerWatchedEvent currentTrailerWatch;
    private LiveTvWatchedStatEvent currentLiveTvWatch;
    private RecordingWatchedStatEvent currentRecordingWatch;
    private CatchupWatchedStatEvent currentCatchupWatch;
    /**
     * Created lazily and replaced after each enabled flush. queueEvent and flushEvents are
     * synchronized on this manager, so adding and sending do not interleave between the timer
     * thread and the event thread.
     */
    private ArrayList<StatEvent> pendingEvents;

    private StatisticsManager() {

        // Registers for the kinds listed in subscribedEvents, so the manager must be constructed
        // before those events are posted.
        EventBus.getInstance().register(this, false, subscribedEvents);
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        // Unboxed into an int, so a null from configuration throws during construction.
        intervalSeconds = configuration.get("core.statistics.INTERVAL", Integer.class);
    }

    /**
     * Creates the single instance on the first call; later calls do nothing.
     */
    public static void init() {
        if (instance == null) {
            Logger.info(logTag, "Statistics manager not init. Init start!!!");
            instance = new StatisticsManager();
        }
    }

    private String buildStatisticsUrl(UserProfile profile) {
        ConfigurationApi configurationManager = ConfigurationManagerImpl.getInstance();
        final String baseUrl = configurationManager.get("local.MIDDLEWARE_ADDRESS", String.class);
        String url = baseUrl + configurationManager.get("local.STATISTICS_URL", String.class);
        // Fills the placeholders in the configured path, which is appended to the middleware base
        // address: /r/{regionId}/u/{userId} with region 7 and profile 42 becomes /r/7/u/42.
        url = url.replace("{regionId}", String.valueOf(profile.getRegionId()));
        url = url.replace("{userId}", String.valueOf(profile.getProfileId()));
        return url;
    }

    private void scheduleFlush() {
        // Cancelling first leaves at most one pending timer per call, and it runs even when
        // disabled, so a pause or logout stops the cycle.
        cancelFlush();
        if (!enabled) {
            return;
        }
        if (flushTimer != null || intervalSeconds == 0) {
            return;
        }
        flushTimer = new Timer();
        try {
            // A one-shot delay in milliseconds: an interval of 60 gives 60,000 ms. Repetition
            // comes from flushEvents calling scheduleFlush again.
            flushTimer.schedule(new FlushTask(), intervalSeconds * 1000);
        } catch (IllegalStateException e) {
            Logger.error(logTag, e);    // task cancelled or timer cancelled or timer scheduled for one-time execution
        }
    }

    private void cancelFlush() {
        if (flushTimer != null)
            flushTimer.cancel();
        // Nulling the field lets scheduleFlush create a fresh Timer next time.
        flushTimer = null;
    }

    @Override
    public void onEventReceived(final ManagerEvent managerEvent, final Event event) {
        // Channel changes are ignored while disabled, so a channel set before the license is
        // confirmed is not reported until the next CHANNEL_SET.
        if (managerEvent == ManagerEvent.CHANNEL_SET && enabled) {

            try {
                // validate
                org.apache.commons.lang3.Validate.notNull(event, "event for event type CHANNEL_SET is obligatory!");
                org.apache.commons.lang3.Validate.isTrue(event instanceof ChannelSetEvent, "event must be of type ChannelSetEvent!");

                // cast to specific event
                final ChannelSetEvent channelSetEvent = (ChannelSetEvent) event;

                // store data
                this.currentChannelUid = channelSetEvent.getChannelUid();
                this.currentChannel = channelSetEvent.getChannelType();

            } catch (Exception e) {
                Logger.error(logTag, e);
            }

        } else if (managerEvent == ManagerEvent.LICENSE_REFRESHED) {
            refreshLicense();

        } else if (managerEvent == ManagerEvent.USER_LOGGED_IN || managerEvent == ManagerEvent.APPLICATION_STARTED || managerEvent == ManagerEvent.APPLICATION_RESUMED) {
            // The license is refreshed before scheduling because scheduleFlush returns early while
            // enabled is false.
            refreshLicense();
            scheduleFlush();

        } else if (managerEvent == ManagerEvent.USER_LOGGED_OUT || managerEvent == ManagerEvent.APPLICATION_DESTROYED || managerEvent == ManagerEvent.APPLICATION_PAUSED) {
            // Queued events are kept and are sent by a later enabled flush.
            enabled = false;
            cancelFlush();

        } else if (managerEvent == ManagerEvent.BOOKMARK_ADDED && event instanceof BookmarkAddedEvent) {

            BookmarkAddedEvent bookmarkEvent = (BookmarkAddedEvent) event;

            // only generate an event if the bookmark was user generated
            if (bookmarkEvent.getBookmark().getType() == BookmarkCallback.USER) {
                try {
                    queueEvent(newBookmarkStat(bookmarkEvent.getBookmark().getContentUid()));
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }

        } else if (managerEvent == ManagerEvent.PLAYER_STATUS_CHANGED && event instanceof PlayerStatusChangedEvent) {

            // read event data
            PlayerStatusChangedEvent statusChangedEvent = (PlayerStatusChangedEvent) event;

            // A PLAY for any of the five tracked kinds goes to startWatch; any other kind goes to
            // stopActiveWatches.
            if (statusChangedEvent.getStatus() == PlaybackState.PLAY) {
                if (statusChangedEvent.getContentType() == MediaType2.MOVIE_TRAILER) {
                    startWatch(statusChangedEvent, MediaType2.MOVIE_TRAILER);

                } else if (statusChangedEvent.getContentType() == MediaType2.MOVIE) {
                    startWatch(statusChangedEvent, MediaType2.MOVIE);

                } else if (statusChangedEvent.getContentType() == MediaType2.CHANNEL) {
                    startWatch(statusChangedEvent, MediaType2.CHANNEL);

                } else if (statusChangedEvent.getContentType() == MediaType2.RECORDING) {
                    startWatch(statusChangedEvent, MediaType2.RECORDING);

                } else if (statusChangedEvent.getContentType() == MediaType2.PROGRAM) {
                    startWatch(statusChangedEvent, MediaType2.PROGRAM);

                } else {
                    Logger.debug(logTag, "Some other content played, stopping all watch statistics collection");
                    stopActiveWatches();

                }

            } else if (statusChangedEvent.getStatus() == PlaybackState.STOPPED) {

                // A stop closes a watch only when its content ID matches the open one, so a late
                // stop for earlier content leaves the current watch running.
                if (statusChangedEvent.getContentType() == MediaType2.MOVIE_TRAILER) {

                    // has a trailer watch event been created?
                    if (currentTrailerWatch != null && statusChangedEvent.getContentId().equals(currentTrailerWatch.getMediaId())) {
                        Logger.debug(logTag, "Stopped trailer playout detected");
                        stopTrailerWatch();
                    }


                } else if (statusChangedEvent.getContentType() == MediaType2.MOVIE) {

                    // has a movie watch event been created?
                    if (currentMovieWatch != null && statusChangedEvent.getContentId().equals(currentMovieWatch.getMediaId())) {
                        Logger.debug(logTag, "Stopped movie playout detected");
                        stopMovieWatch();
                    }

                } else if (statusChangedEvent.getContentType() == MediaType2.CHANNEL) {

                    // has a live TV watch event been created?
                    if (currentLiveTvWatch != null && statusChangedEvent.getContentId().equals(currentLiveTvWatch.getChannelUid())) {
                        Logger.debug(logTag, "Stopped live playout detected");
                        stopLiveTvWatch();
                    }

                } else if (statusChangedEvent.getContentType() == MediaType2.RECORDING) {

                    // has a recording watch event been created?
                    if (currentRecordingWatch != null && statusChangedEvent.getContentId().equals(currentRecordingWatch.getRecordingId())) {
                        Logger.debug(logTag, "Stopped recording playout detected");
                        stopRecordingWatch();
                    }

                } else {
                    // A STOPPED for program content also reaches here, because no branch above
                    // checks PROGRAM; stopActiveWatches then closes whichever watch is open.
                    Logger.debug(logTag, "Some other content played, stopping all watch statistics collection");
                    stopActiveWatches();
                }
            }

        } else if (managerEvent == ManagerEvent.ADVERTISEMENT_WATCHED && event instanceof AdvertisementWatchedEvent) {

            // read event
            AdvertisementWatchedEvent watchedEvent = (AdvertisementWatchedEvent) event;

            // One ad statistic per ID; queueEvent discards a null from newAdWatch.
            List<Long> watchedAdIds = watchedEvent.getWatchedAdIds();
            for (int ii = 0; ii < watchedAdIds.size(); ii++) {
                queueEvent(newAdWatch(watchedAdIds.get(ii).longValue()));
            }
        }
    }

    /**
     * Each of the five sections below handles one media kind on its own. An open watch of another
     * kind is stopped and queued. An open watch of the same kind with a different content ID is
     * closed and replaced, while the same ID keeps the existing watch and its start time. With
     * nothing open, a new watch starts for the matching kind. Afterwards only the played kind can
     * have an open watch.
     */
    private void startWatch(PlayerStatusChangedEvent statusChangedEvent, MediaType2 mediaType) {
        // Movie trailer events

        // Trailer is already watching?
        if (currentTrailerWatch != null) {

            // User started other movie type?
            if (mediaType != MediaType2.MOVIE_TRAILER) {
                stopTrailerWatch();
            } else {
                // Is it other trailer is playing?
                if (!statusChangedEvent.getContentId().equals(currentTrailerWatch.getMediaId())) {
                    Logger.debug(logTag, "Playing different trailer, mark previous as ended");
                    currentTrailerWatch.stop();
                    queueEvent(currentTrailerWatch);
                    // A failed build leaves the field null, so the next PLAY of this kind starts a
                    // fresh watch.
                    currentTrailerWatch = newTrailerWatch(statusChangedEvent.getContentId());
                }
            }
        } else if (mediaType == MediaType2.MOVIE_TRAILER) {
            currentTrailerWatch = newTrailerWatch(statusChangedEvent.getContentId());
        }

        // Movie events

        // Movie is already watching?
        if (currentMovieWatch != null) {
            // User started other movie type?
            if (mediaType != MediaType2.MOVIE) {

                stopMovieWatch();

            } else {
                // Is it other movie is playing?
                if (!statusChangedEvent.getContentId().equals(currentMovieWatch.getMediaId())) {
                    Logger.debug(logTag, "Playing different movie, mark previous as ended");
                    currentMovieWatch.stop();
                    queueEvent(currentMovieWatch);
                    // The movie watch is built from the content request rather than the ID, so it
                    // carries the source ID and title.
                    currentMovieWatch = newMovieWatch(statusChangedEvent.getContentInfo());
                }
            }
        } else if (mediaType == MediaType2.MOVIE) {
            currentMovieWatch = newMovieWatch(statusChangedEvent.getContentInfo());
        }

        // Live TV events
        if (currentLiveTvWatch != null) {

            // User started other video type?
            if (mediaType != MediaType2.CHANNEL) {
                // Leaving live TV for another kind queues through stopLiveTvWatch without the
                // minimum-time check.
                stopLiveTvWatch();

            } else {
                // Is it other TV channel started?
                if (!statusChangedEvent.getContentId().equals(currentLiveTvWatch.getChannelUid())) {
                    Logger.debug(logTag, "Playing different channel, mark previous as ended");
                    currentLiveTvWatch.updateDuration();

                    ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
                    // Unboxed into the int field, so a null from configuration throws out of
                    // onEventReceived.
                    minTvWatchSeconds = configuration.get("core.statistics.MIN_TV_WATCH", Integer.class);
                    // Only a channel switch applies a minimum watch time: with MIN_TV_WATCH 5, a
                    // channel left after 3 s is discarded and one left after 8 s is queued.
                    if (((DateUtils3.currentTimeMillis() - currentLiveTvWatch.getStartTime()) / 1000) >= minTvWatchSeconds) {
                        queueEvent(currentLiveTvWatch);
                    }
                    // The replacement watch is created whether or not the old one was queued.
                    currentLiveTvWatch = newLiveTvWatch(statusChangedEvent.getContentId());
                }
            }
        } else if (mediaType == MediaType2.CHANNEL) {
            currentLiveTvWatch = newLiveTvWatch(statusChangedEvent.getContentId());
        }

        // Recording events
        if (currentRecordingWatch != null) {

            // User started other movie type?
            if (mediaType != MediaType2.RECORDING) {

                stopRecordingWatch();

            } else {
                // Is it other recording is playing?
                if (!statusChangedEvent.getContentId().equals(currentRecordingWatch.getRecordingId())) {
                    Logger.debug(logTag, "Playing different recording, mark previous as ended");
                    currentRecordingWatch.updateDuration();
                    queueEvent(currentRecordingWatch);
                    currentRecordingWatch = newRecordingWatch(statusChangedEvent.getContentId());
                }
            }

        } else if (mediaType == MediaType2.RECORDING) {
            currentRecordingWatch = newRecordingWatch(statusChangedEvent.getContentId());
        }

        // Catch up events
        if (currentCatchupWatch != null) {

            // User started other movie type?
            if (mediaType != MediaType2.PROGRAM) {

                stopCatchupWatch();

            } else {
                // Is it other program is playing?
                if (!statusChangedEvent.getContentId().equals(currentCatchupWatch.getProgramId())) {
                    Logger.debug(logTag, "Playing different program, mark previous as ended");
                    currentCatchupWatch.updateDuration();
                    queueEvent(currentCatchupWatch);
                    currentCatchupWatch = newCatchupWatch(statusChangedEvent.getContentId());
                }
            }
        } else if (mediaType == MediaType2.PROGRAM) {
            currentCatchupWatch = newCatchupWatch(statusChangedEvent.getContentId());
        }
    }

    /**
     * Checks in the order trailer, movie, live, recording, catchup and closes the first open
     * watch. startWatch leaves at most one kind open, so this ends whichever watch is running.
     */
    private void stopActiveWatches() {
        if (currentTrailerWatch != null) {
            stopTrailerWatch();

        } else if (currentMovieWatch != null) {
            stopMovieWatch();

        } else if (currentLiveTvWatch != null) {
            stopLiveTvWatch();

        } else if (currentRecordingWatch != null) {
            stopRecordingWatch();

        } else if (currentCatchupWatch != null) {
            stopCatchupWatch();
        }
    }

    /**
     * Each stop method fixes the duration, queues the event, then nulls the field so a later PLAY
     * starts a new watch. Live TV, recording and catchup compute seconds with updateDuration;
     * trailer and movie use their own stop.
     */
    private void stopLiveTvWatch() {
        if (currentLiveTvWatch != null) {
            currentLiveTvWatch.updateDuration();
            queueEvent(currentLiveTvWatch);
        }
        currentLiveTvWatch = null;
    }

    private void stopTrailerWatch() {
        if (currentTrailerWatch != null) {
            currentTrailerWatch.stop();
            queueEvent(currentTrailerWatch);
        }
        currentTrailerWatch = null;
    }

    private void stopMovieWatch() {
        if (currentMovieWatch != null) {
            currentMovieWatch.stop();
            queueEvent(currentMovieWatch);
        }
        currentMovieWatch = null;
    }

    private void stopRecordingWatch() {
        if (currentRecordingWatch != null) {
            currentRecordingWatch.updateDuration();
            queueEvent(currentRecordingWatch);
        }
        currentRecordingWatch = null;
    }

    private void stopCatchupWatch() {
        if (currentCatchupWatch != null) {
            currentCatchupWatch.updateDuration();
            queueEvent(currentCatchupWatch);
        }
        currentCatchupWatch = null;
    }

    private void refreshLicense() {
        try {
            // Any failure while checking disables statistics instead of propagating, so collection
            // stays off until the next refresh.
            enabled = LicenseManager.getInstance().hasLicense(LicenseType.USERSTATISTICS);
        } catch (Exception e) {
            enabled = false;
            Logger.error(logTag, e);
        }
    }

    /**
     * Flush pending events, if any. Regarding the flow - flush is executed by timer and then automatically scheduled again
     */
    private synchronized void flushEvents() throws NoUserLoggedInException {
        // While disabled nothing is sent and pendingEvents is kept, but scheduleFlush is still
        // called and then only cancels the timer.
        if (enabled) {
            // check if channel was set, and add it to the pending events
            if (currentChannelUid != null && currentChannel != null) {
                // The currently-watched snapshot is added to the batch at send time rather than
                // queued, so it cannot itself trigger the size-based flush.
                if (pendingEvents == null)
                    pendingEvents = new ArrayList<StatEvent>();
                CurrentlyWatchedLiveTvStatEvent currentlyWatched = newCurrentlyWatched();
                if (currentlyWatched != null)
                    pendingEvents.add(currentlyWatched);
            }

            if (pendingEvents != null && pendingEvents.size() > 0) {
                Logger.debug(logTag, "Sending " + pendingEvents.size() + " events");

                // generate data
                RequestParams requestParams = new RequestParams();

                // add events
                JSONArray array = new JSONArray();
                for (StatEvent event : pendingEvents) {
                    // Invalid events, such as watches shorter than one second, are logged and left
                    // out of the array, and they are also dropped when the list is reset.
                    if (!event.isValid()) {
                        Logger.error(logTag, "Skipping event since its not valid: " + event.toString());
                    } else {
                        array.put(event.toJson());
                    }
                }
                // The whole batch travels as one JSON array string in the data parameter, with
                // region and user ID as separate parameters.
                requestParams.put("data", array.toString());

                try {
                    UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
                    requestParams.put("regionId", userProfile.getRegionId());
                    requestParams.put("userId", userProfile.getProfileId().longValue());
                    if (userProfile != null) {
                        // send request

                        RestResponse2 response = OkHttpRestApi.getInstance().post2(buildStatisticsUrl(userProfile), requestParams);
                        // Success is 202 Accepted; 400 and other codes are only logged.
                        if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                            // All ok
                            Logger.debug(logTag, "Events flushed successfully");

                        } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                            Logger.debug(logTag, "Invalid form parameter value given.");

                        } else {
                            Logger.error(logTag, "Error while flushing events");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            } else {
                Logger.debug(logTag, "No events to be flushed");
            }
            // The list is replaced after every enabled attempt, whatever the response or
            // exception, so a failed batch is not retried.
            pendingEvents = new ArrayList<StatEvent>();
        }
        // flush done, schedule the nex one
        scheduleFlush();
    }

    /**
     * Entry point for every finished statistic. Null is ignored, so the factory methods below can
     * fail without checks at call sites.
     */
    private synchronized void queueEvent(StatEvent event) {
        if (event == null)
            return;
        Logger.debug(logTag, "Event generated: " + event.toString());
        if (pendingEvents == null)
            pendingEvents = new ArrayList<StatEvent>();
        pendingEvents.add(event);
        int maxEvents = 20;
        // Flushes early once the list holds 21 events: after the 21st add, size minus one is 20,
        // which meets maxEvents.
        if (pendingEvents.size() - 1 >= maxEvents) {
            try {
                // The timer is cancelled first and flushEvents re-arms it, so the next timed flush
                // is a full interval from now. Both methods are synchronized on this manager, so
                // the nested call re-enters the same lock.
                cancelFlush();
                flushEvents();
            } catch (Exception e) {
                Logger.error(logTag, e);
            }
        }
    }

    /**
     * Each factory method reads the logged-in profile and the device UID and returns null on any
     * exception. queueEvent and the current-watch fields treat that null as nothing to record.
     */
    private LiveTvWatchedStatEvent newLiveTvWatch(String channelUid) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();

            // get right channel UID and channel type
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(channelUid);

            // The channel is looked up so the event carries the UID and type from the channel
            // manager rather than the player's content ID.
            return new LiveTvWatchedStatEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    channel.getUid(), channel.getType());
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private CurrentlyWatchedLiveTvStatEvent newCurrentlyWatched() {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
            // Uses the stored CHANNEL_SET values, not the live TV watch.
            return new CurrentlyWatchedLiveTvStatEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    currentChannelUid, currentChannel);
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private AdWatchedVodEvent newAdWatch(long adId) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
            return new AdWatchedVodEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    adId);
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private VodBookmarkCreatedEvent newBookmarkStat(String bookmarkUid) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
            return new VodBookmarkCreatedEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    bookmarkUid);
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private VodTrailerWatchedEvent newTrailerWatch(String mediaId) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
            return new VodTrailerWatchedEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    mediaId);
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private VodWatchedEvent newMovieWatch(ContentRequest content) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
            // The content request must be a ResourcedContentRequest; any other type throws a
            // ClassCastException here, which is logged and yields null.
            String title = ((ResourcedContentRequest)content).getTitle();

            return new VodWatchedEvent(userProfile.getRegionId(), deviceUid, userProfile.getId(),
                    ((ResourcedContentRequest)content).getSourceId(), title);
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private RecordingWatchedStatEvent newRecordingWatch(String recordingId) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();

            return new RecordingWatchedStatEvent(recordingId, userProfile.getRegionId(), deviceUid, userProfile.getId());
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    private CatchupWatchedStatEvent newCatchupWatch(String programId) {
        try {
            final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
            final String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();

            return new CatchupWatchedStatEvent(programId, userProfile.getRegionId(), deviceUid, userProfile.getId());
        } catch (Exception e) {
            Logger.error(logTag, e);
            return null;
        }
    }

    /**
     * Runs flushEvents on the timer's thread. Each Timer gets one task, so the next cycle comes
     * from flushEvents calling scheduleFlush, which cancels this timer and starts a new one.
     */
    class FlushTask extends TimerTask {

        @Override
        public void run() {
            // need timer task since flushEvents is scheduled later by it self
            try {
                // Cancelling the timer from inside its own task lets this run finish; exceptions
                // are logged so they do not escape to the timer thread.
                flushEvents();
            } catch (Exception e) {
                Logger.error(logTag, e);
            }
        }
    }
}
