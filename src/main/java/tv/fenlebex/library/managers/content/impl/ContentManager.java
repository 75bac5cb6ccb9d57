/*
 * Manages a logged-in user's TV recordings against a REST backend: single programs, instant
 * channel recordings, adopted timeshift programs and series recordings. Reads mostly go through
 * loadRecordingItems, getSeriesRecordingMap and getTimeshiftInfoMap. Each fills a shared cache on
 * a miss, keyed by profile id or, for timeshift info, by region id. Changing calls check licenses,
 * configuration, parental locks and purchase status, then send a POST, PUT or DELETE carrying the
 * device uid, patch or clear the cached data, and dispatch an event. Event-bus notices about
 * changed resources, a refreshed channel list or a resumed application clear the matching cache
 * groups.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.LruCache;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.cache.api.CacheApi;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.api.ConfigurationException;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.channel.request.RecordingCollectionCache;
import tv.fenlebex.library.managers.content.impl.request.RecordingListRequest;
import tv.fenlebex.library.managers.content.impl.request.TimeshiftInfoRequest;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.SeriesInfo;
import tv.fenlebex.library.managers.content.api.recording.InstantRecordingAlreadyInProgressException;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingAlreadySetException;
import tv.fenlebex.library.managers.content.api.recording.RecordingManager;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotAllowedException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecording;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingMap;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingId;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingQuota2;
import tv.fenlebex.library.managers.content.api.recording.info.SeriesRecordingResponse;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.EpisodeAdoptedEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.events.SeriesCanceledEvent;
import tv.fenlebex.library.managers.events.SeriesScheduledEvent;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.license.api.LicenseException;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Implementation of the recording manager that provides functionality for managing
 * TV recordings.
 */
public class ContentManager implements RecordingManager, EventListener {

    /**
     * TAG used by this class.
     */
    private static final String TAG = "RecordingManager";

    /**
     * Singleton instance.
     */
    private static ContentManager instance;

    /**
     * Holds at most 10 timeshift RecordingInfo entries keyed by program id, filled only by
     * findTimeshiftRecording. The cache-clearing event handlers do not touch it, so entries leave
     * only through LRU eviction.
     */
    private final LruCache<String, RecordingInfo> recordingInfoCache = new LruCache<String, RecordingInfo>(10);

    /**
     * Initializes the contentManager
     */
    private ContentManager() {
        // Registering in the constructor ties registration to instance creation; these three
        // events are the ones onEventReceived turns into cache invalidation.
        EventBus.getInstance().register(this, new ManagerEvent[]{
                ManagerEvent.CHANNEL_LIST_REFRESHED,
                ManagerEvent.RESOURCE_CHANGED, ManagerEvent.APPLICATION_RESUMED});
    }

    /**
     * Initializes the content manager.
     */
    public static void init() {
        // Later calls keep the first instance, so the event-bus registration in the constructor
        // happens only once per instance.
        if (instance == null) {
            instance = new ContentManager();
        }
    }

    /**
     * Returns the singleton instance of this class.
     * @return the singleton instance.
     */
    public static RecordingManager getInstance() {
        // Creates the instance lazily as init does, so callers need not call init before this.
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    @Override
    public RecordingInfo2 getRecordingOptions(String channelId)
            throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        // getChannel throws ChannelNotFoundException for an unknown id. A channel that cannot
        // timeshift yields null without loading the region-wide timeshift map.
        if (ChannelManagerImpl.getInstance().getChannel(channelId).canTimeshift()) {
            // The map holds the options for every channel in the user's region; a channel absent
            // from it also gives null.
            return getTimeshiftInfoMap().get(channelId);
        }
        return null;
    }

    @Override
    public boolean isRecording(String programId) {
        // The result is true only when the program has started, is not barred, its channel has
        // timeshift options, and it began inside the timeshift window.
        boolean result = false;
        try {
            Program program = EpgManager.getInstance().getProgram(programId);
            if (program.hasStarted() && !program.isBarred()) {
                RecordingInfo2 recordingInfo = getRecordingOptions(program.getChannelId());
                if (recordingInfo != null) {
                    // Window start is now minus the channel's timeshift minutes. For example, with
                    // 120 minutes at 20:00 the window opens at 18:00: a program that started at
                    // 18:30 gives true, one that started at 17:45 gives false.
                    Date timeshiftStart = DateUtils3.add(DateUtils3.now(), Calendar.MINUTE, -recordingInfo.getTimeshiftMinutes());
                    result = program.getStartDate().after(timeshiftStart);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown program id or no logged-in user, is reported as
            // false instead of being thrown.
            result = false;
        }

        return result;
    }

    @Override
    public boolean canRecordProgram(Program program) {
        // Uses the same window test as isRecording but on a Program the caller supplies, so no EPG
        // lookup happens. A null program throws inside the try and so yields false.
        boolean result = false;
        try {
            if (program.hasStarted() && !program.isBarred()) {
                RecordingInfo2 recordingInfo = getRecordingOptions(program.getChannelId());
                if (recordingInfo != null) {
                    Date timeshiftStart = DateUtils3.add(DateUtils3.now(), Calendar.MINUTE, -recordingInfo.getTimeshiftMinutes());
                    result = program.getStartDate().after(timeshiftStart);
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    @Override
    public RecordingItem getRecordingForProgram(String programId)
            throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException {
        // findTimeshiftRecording throws ProgramNotFoundException when no timeshift info is found,
        // so the item is never built around null.
        return new RecordingItem(findTimeshiftRecording(programId));
    }

    @Override
    public List<MediaResource> getRecordingMedia(String programId)
            throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException {
        // Takes the media straight from the timeshift RecordingInfo, which may come from the LRU
        // cache without a request.
        return findTimeshiftRecording(programId).getMediaResources();
    }

    @Override
    public synchronized List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException {
        // false keeps series episodes in the list; the sorting and channel merge happen in
        // getRecordingsFiltered.
        return getRecordingsFiltered(false);
    }


    @Override
    public synchronized List<RecordingItem> getScheduledRecordings() throws RestApiException, NoUserLoggedInException {
        // true drops every item that has a series uid, leaving only single recordings.
        return getRecordingsFiltered(true);
    }

    /**
     * When excludeSeriesRecordings is true, which is the getScheduledRecordings call, items with a series
     * uid are skipped. A null channel map yields an empty list. Items whose channel is missing are
     * still returned, with only a warning logged.
     */
    private synchronized List<RecordingItem> getRecordingsFiltered(boolean excludeSeriesRecordings) throws RestApiException, NoUserLoggedInException {
        // An empty list comes back when the recordings list or the channel map is null.
        List<RecordingItem> result = new ArrayList<RecordingItem>();

        // The items come from loadRecordingItems, which reads the cached list first and fetches
        // only on a miss.
        List<RecordingItem> items = loadRecordingItems();
        if (items != null) {
            Map<String, UserChannel> channelMap = ChannelManagerImpl.getInstance().getChannelMap(true);
            if (channelMap != null) {
                for (RecordingItem recording : items) {
                    if (excludeSeriesRecordings && recording.getSeriesUid() != null) {
                        continue;
                    }

                    // Channel data is merged into each item with updateFromChannel; the item is
                    // still added when its channel is not in the map.
                    UserChannel channel = channelMap.get(recording.getChannelId());
                    if (channel != null) {
                        recording.updateFromChannel(channel);
                    } else {
                        Logger.warn(TAG, "Could not get channel with id " + recording.getChannelId() + " for recording with id: " + recording.getRecordingId());
                    }

                    result.add(recording);
                }
            }

            // Sorts by start time in ascending order. Collections.sort is stable, so items with
            // equal start keep their cached order.
            Collections.sort(result, new Comparator<RecordingItem>() {
                @Override
                public int compare(RecordingItem lhs, RecordingItem rhs) {
                    return lhs.getStart().compareTo(rhs.getStart());
                }
            });

            return result;
        }
        return result;
    }

    @Override
    public synchronized RecordingItem getRecordingDetails(String programId)
            throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {

        // Linear search by program id over all recordings; the first match wins, and items without
        // a program id are skipped.
        List<RecordingItem> recordings = loadRecordingItems();
        for (RecordingItem item : recordings) {
            if (item.getProgramId() != null && item.getProgramId().equals(programId)) {
                return item;
            }
        }
        throw new RecordingNotFoundException(programId);
    }

    /**
     * Used by the INSTANT branch of scheduleRecording to allow only one in-progress instant
     * recording per channel. It may trigger a full list fetch through loadRecordingItems.
     */
    private boolean instantRecordingInProgressForChannel(String channelId)
            throws RestApiException, NoUserLoggedInException {
        for (RecordingItem recording : loadRecordingItems()) {
            // The item must be both in progress and of type INSTANT; finished instant recordings
            // or EPG recordings on the channel do not count.
            if (recording.isInProgress() && recording.getRecordingType() == RecordingType.INSTANT) {
                if (recording.getChannelId().equals(channelId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized RecordingItem getRecordingById(String recordingID) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {

        // findRecording throws RecordingNotFoundException when the id is unknown. The channel
        // merge after it is best effort, and a missing channel only logs a warning.
        RecordingItem result = findRecording(recordingID);

        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(result.getChannelId());
            if (channel != null) {
                result.updateFromChannel(channel);
            }
        } catch (ChannelNotFoundException e) {
            Logger.warn(TAG, "Could not get channel with id " + result.getChannelId() + " for recording with id: " + recordingID);
        }

        return result;
    }

    @Override
    public List<MediaResource> getRecordingMediaItems(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {

        // When the cached item has no media, it is fetched again by id; fetchRecordingItem also
        // replaces the cached entry with the fresh data.
        RecordingItem item = findRecording(recordingId);
        if (item.getMediaResources() == null || item.getMediaResources().isEmpty()) {
            item = fetchRecordingItem(recordingId);
        }
        return item.getMediaResources();
    }

    @Override
    public synchronized RecordingItem scheduleRecording(RecordingType recordingType, String recordingContentId)
            throws RestApiException, NoUserLoggedInException, LicenseException, ConfigurationException, RecordingNotAllowedException,
            ProgramNotFoundException, ChannelNotFoundException, RecordingAlreadySetException, InstantRecordingAlreadyInProgressException,
            QuotaExceededException, ContentParentallyLockedException, ContentNotPurchasedException {

        // Each type branch runs its own checks and fills these parameters; the single POST after
        // the branches is shared by all accepted types.
        RequestParams params = new RequestParams();

        RecordingInfo recordingInfo = null;

        // The channel id passed in the RECORDING_STARTED event. Each accepted branch overwrites
        // this value, and the last branch throws, so the event never carries this initial value.
        String channelIdFOrCache = "0";

        // The order of checks decides which exception the caller sees: license, recordable program
        // and channel, not yet started, not already recorded, parental lock, then purchase.
        if (recordingType == RecordingType.PROGRAM) {
            if (!LicenseManager.getInstance().hasLicense(LicenseType.EPGPVR)) {
                throw new LicenseException("EPGPVR not licensed, cannot make recording!");
            }

            Program program = EpgManager.getInstance().getProgram(recordingContentId);

            if (!program.canRecord() || !ChannelManagerImpl.getInstance().getChannel(program.getChannelId()).canRecordPrograms()) {
                throw new RecordingNotAllowedException("Recording not possible on " + recordingContentId + "program.");
            }

            // Only future programs can be scheduled this way; programs that have started belong to
            // the TIMESHIFT type.
            if (program.hasStarted() || program.isAiring()) {
                throw new RecordingNotAllowedException("Recording not possible on " + recordingContentId + "program (program in past or already playing).");
            }

            RecordingItem previousRecording = null;
            // Not finding a recording is the expected path here, so the exception is swallowed and
            // turned into null.
            try {
                previousRecording = getRecordingDetails(recordingContentId);
            } catch (RecordingNotFoundException e) {
                previousRecording = null;
            }

            if (previousRecording != null) {
                throw new RecordingAlreadySetException("Recording for program " + recordingContentId + " already set.");
            }

            // The parental-control check takes the program itself together with its channel id.
            if (ParentalControl.isContentLocked(program, program.getChannelId())) {
                throw new ContentParentallyLockedException("Cannot start program recording: Program under parental control!");
            }

            // does the purchase checking
            ContentOptionsProvider.getInstance().checkPurchaseStatus(program.getChannelId(), MediaType2.CHANNEL);

            channelIdFOrCache = program.getChannelId();

            // PROGRAM recordings are sent as "epg" with the program id.
            params.put("recording_type", "epg");
            params.put("program_id", recordingContentId);
        } else if (recordingType == RecordingType.INSTANT) {
            // The instant branch is gated by the INSTANTPVR license.
            if (!LicenseManager.getInstance().hasLicense(LicenseType.INSTANTPVR)) {
                throw new LicenseException("EPGPVR not licensed, cannot make recording!");
            }

            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(recordingContentId);
            if (!channel.canInstantRecord()) {
                throw new RecordingNotAllowedException("Instant recording on channel " + recordingContentId + " not enabled.");
            }

            // Runs before the parental and purchase checks, so a running instant recording is
            // reported even for a locked channel.
            if (instantRecordingInProgressForChannel(recordingContentId)) {
                throw new InstantRecordingAlreadyInProgressException("Instant recording on channel " + recordingContentId + " is already in progress.");
            }

            // For instant recordings the lock is checked on the channel, because no program is
            // involved.
            if (ParentalControl.isContentLocked(channel, channel.getChannelId())) {
                throw new ContentParentallyLockedException("Cannot start program recording: Channel under parental control!");
            }

            channelIdFOrCache = channel.getChannelId();

            // does the purchase checking
            ContentOptionsProvider.getInstance().checkPurchaseStatus(channelIdFOrCache, MediaType2.CHANNEL);

            // The "in" type sends the channel id rather than a program id.
            params.put("recording_type", "in");
            params.put("channel_id", "" + recordingContentId);
        } else if (recordingType == RecordingType.TIMESHIFT) {

            // Adopting a timeshift program needs the program to be recordable, the
            // RECORDINGS_ADOPTION license and the ADOPTION_ENABLED configuration flag. There is no
            // started-or-airing check as in the PROGRAM branch.
            Program program = EpgManager.getInstance().getProgram(recordingContentId);

            if (!program.canRecord() || !ChannelManagerImpl.getInstance().getChannel(program.getChannelId()).canRecordPrograms()) {
                throw new RecordingNotAllowedException("Recording not possible on " + recordingContentId + "program.");
            }

            if (!LicenseManager.getInstance().hasLicense(LicenseType.RECORDINGS_ADOPTION)) {
                throw new LicenseException("RECORDINGS_ADOPTION not licensed, cannot save recording");
            }

            if (!ConfigurationManagerImpl.getInstance().get("content.recording.ADOPTION_ENABLED", Boolean.class)) {
                throw new ConfigurationException("ADOPTION_ENABLED configured as false, cannot save recording");
            }

            channelIdFOrCache = program.getChannelId();

            // Sent with the same "epg" parameters as a PROGRAM recording.
            params.put("recording_type", "epg");
            params.put("program_id", recordingContentId);
        } else {
            // Any other type, including null, is rejected before a request is made.
            throw new RecordingNotAllowedException("Recording for type " + recordingType + " not allowed.");
        }

        try {
            // send POST request to create recording

            params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
            // The POST body only carries the new recording id, parsed into RecordingId.
            RestResponse2 response = OkHttpRestApi.getInstance().post2(buildRecordingsUrl(UserManager.getInstance().getLoggedInUser()), params);
            RecordingId recordingId = new Gson().fromJson(response.getBody(), RecordingId.class);

            RequestParams newRecQueryParams = new RequestParams();
            // A second request filtered by recording_id fetches the full RecordingInfo for the new
            // recording.
            newRecQueryParams.put("recording_id", "" + recordingId.getRecordingId());

            recordingInfo = fetchRecordingInfo(newRecQueryParams);
            // Writes the new recording into the cached list so it shows up without a full reload.
            cacheRecording(recordingInfo);

        } catch (RestApiException e) {

            // With no error list the original exception is rethrown. Error code 159 becomes
            // QuotaExceededException at the first occurrence. Any other code is logged and the
            // original exception is rethrown.
            if (e.getErrors() == null) {
                Logger.warn(TAG, "No error code given when starting new recording!");
                throw e;
            }

            // For example, errors [42, 159] log code 42 and then throw QuotaExceededException,
            // while [42] alone logs it and rethrows the original exception.
            for (ApiError error : e.getErrors()) {
                if (error.getCode() == 159) {
                    throw new QuotaExceededException("Cannot start recording - quota exceeded");
                } else {
                    Logger.warn(TAG, "Unhandled error code when starting new recording! " + error.getCode() + ", " + error.getException());
                }
            }
            throw e;
        }
        // Dispatched only after the POST and the follow-up fetch succeed; failures leave through
        // the catch before this line.
        EventBus.getInstance().dispatch(ManagerEvent.RECORDING_STARTED, new RecordingEvent(channelIdFOrCache, recordingContentId, recordingType));
        return new RecordingItem(recordingInfo);
    }

    @Override
    public synchronized void stopRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException, ContentNotFoundException {

        // The cached list is loaded first if needed, so the match and removal work on the same
        // list the other lookups use.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        CacheApi cacheApi = CacheManagerImpl.getInstance();
        List<RecordingItem> cachedRecordings = cacheApi.get(CacheKey.USER_RECORDINGS, String.valueOf(profile.getProfileId()), List.class);
        if (cachedRecordings == null) {
            loadRecordingItems();
            cachedRecordings = cacheApi.get(CacheKey.USER_RECORDINGS, String.valueOf(profile.getProfileId()), List.class);
        }
        if (cachedRecordings == null) {
            throw new RecordingNotFoundException("Recording " + recordingId + " not found.");
        }

        boolean recordingIdFound = false;
        // The iterator lets matching items be removed during the loop. The loop goes on after a
        // match, so every item with this id is deleted on the backend, removed and announced.
        Iterator<RecordingItem> itr = cachedRecordings.iterator();
        while (itr.hasNext()) {
            RecordingItem item = itr.next();
            if (item.getRecordingId().equals(recordingId)) {

                // A series episode is deleted through the series-episode endpoint by
                // removeSeriesEpisode, which also updates the cached series entry.
                if (item.getSeriesUid() != null) {
                    //series recording
                    removeSeriesEpisode(recordingId, item.getSeriesUid(), item.getChannelId());
                } else {
                    RequestParams params = new RequestParams();
                    params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
                    OkHttpRestApi.getInstance().delete2(buildDeleteRecordingUrl(UserManager.getInstance().getLoggedInUser(), recordingId), params);
                }

                // Removal happens after the backend call returns; if that call throws, the item
                // stays in the cache.
                itr.remove();
                recordingIdFound = true;

                // One RECORDING_DELETED event is sent for each removed item, carrying its channel,
                // id and type.
                EventBus.getInstance().dispatch(ManagerEvent.RECORDING_DELETED, new RecordingEvent(item.getChannelId(), item.getRecordingId(), item.getRecordingType()));
            }
        }

        if (!recordingIdFound) {
            throw new RecordingNotFoundException("Recording " + recordingId + " not found.");
        }
    }

    /**
     * Returns true on success or throws. It throws RecordingNotFoundException when the series does
     * not list this episode id, and ContentNotFoundException when the series is not scheduled on
     * the channel.
     */
    public synchronized boolean removeSeriesEpisode(String recordingId, String seriesUid, String channelId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException, ContentNotFoundException {

        SeriesRecording seriesRecordingInfo = getSeriesRecording(seriesUid, channelId);

        if (!seriesRecordingInfo.getEpisodes().contains(recordingId)) {
            throw new RecordingNotFoundException("Episode " + recordingId + " not found in series recording.");
        }

        RequestParams params = new RequestParams();
        params.put("series_uid", seriesUid);
        params.put("channel_id", channelId);
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        // The DELETE url names the episode by recording id, and the parameters name the series and
        // channel.
        OkHttpRestApi.getInstance().delete2(buildDeleteSeriesEpisodeUrl(UserManager.getInstance().getLoggedInUser(), recordingId), params);

        // Updates the cached series object in place, so later series lookups see the removal
        // without a refetch.
        seriesRecordingInfo.getEpisodes().remove(recordingId);
        return true;
    }

    @Override
    public synchronized void pauseRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException, InvalidActionException {

        // Only in-progress INSTANT recordings can be stopped; both checks run against the cached
        // item before any request.
        RecordingItem item = findRecording(recordingId);

        if (item.getRecordingType() != RecordingType.INSTANT) {
            throw new InvalidActionException("Trying to stop NON-INSTANT recording");
        }

        if (!item.isInProgress()) {
            throw new InvalidActionException("Recording is not in progress.");
        }

        RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        // A PUT on the stop url ends the recording on the backend.
        OkHttpRestApi.getInstance().put2(buildStopRecordingUrl(UserManager.getInstance().getLoggedInUser(), recordingId), params);

        // The stop event is sent before the refreshed info is fetched, so listeners may run while
        // the cache still shows the old end time.
        EventBus.getInstance().dispatch(ManagerEvent.RECORDING_STOPPED, new RecordingEvent(item.getChannelId(), item.getRecordingId(), item.getRecordingType()));

        RequestParams newRecQueryParams = new RequestParams();
        newRecQueryParams.put("recording_id", recordingId);
        // Filters the list request to this one recording and a single result.
        newRecQueryParams.put("page_size", 1);

        // Reloads the recording so the cached copy carries the backend state after the stop.
        RecordingInfo recordingInfo = fetchRecordingInfo(newRecQueryParams);

        //change end time to now
        recordingInfo.setEndMillis(DateUtils3.currentTimeMillis());

        // The end time was just set to the current time, so the cached entry shows the recording
        // as ended.
        cacheRecording(recordingInfo);
    }

    @Override
    public List<RecordingItem> getFinishedRecordings() throws RestApiException, NoUserLoggedInException {
        List<RecordingItem> result = new ArrayList<RecordingItem>();
        // The list keeps cache order and, unlike getRecordings, gets no channel data merged in and
        // no sorting.
        for (RecordingItem item : loadRecordingItems()) {
            // The filter keeps only items for which isInProgress is false.
            if (!item.isInProgress()) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public List<RecordingItem> getRecordingsForChannel(String channelId)
            throws RestApiException, NoUserLoggedInException {
        List<RecordingItem> result = new ArrayList<RecordingItem>();
        for (RecordingItem item : loadRecordingItems()) {
            // Only items both in progress and on the given channel are kept.
            if (item.isInProgress() && item.getChannelId().equals(channelId)) {
                result.add(item);
            }
        }

        return result;
    }

    @Override
    public boolean canPlayRecording(String seriesUid, String channelId)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {
        // Throws ContentNotFoundException when the series is not scheduled on this channel;
        // otherwise returns the series' recording-enabled flag.
        SeriesRecordingItem seriesRecording = getRecordingSchedule(seriesUid, channelId);
        return seriesRecording.getSeriesRecordingInfo().isRecordingEnabled();
    }

    @Override
    public synchronized RecordingQuota2 getRecordingQuota() throws NoUserLoggedInException, RestApiException {
        // The quota is fetched anew on every call and is never cached.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        RestResponse2 response = OkHttpRestApi.getInstance().get6(buildQuotaUrl(profile));
        RecordingQuota2 result = new Gson().fromJson(response.getBody(), RecordingQuota2.class);
        // QUOTA_REFRESHED is dispatched after the body is parsed, so listeners can read the new
        // quota.
        EventBus.getInstance().dispatch(ManagerEvent.QUOTA_REFRESHED);
        return result;
    }

    @Override
    public synchronized List<SeriesRecordingItem> getRecordingInfos()
            throws RestApiException, NoUserLoggedInException {
        List<SeriesRecordingItem> result = new ArrayList<SeriesRecordingItem>();
        // Wraps each cached series entry; the result order is the iteration order of the map.
        SeriesRecordingMap seriesRecordingInfoMap = getSeriesRecordingMap();
        for (SeriesRecording seriesRecordingInfo : seriesRecordingInfoMap.getSeriesRecordingInfoMap().values()) {
            result.add(new SeriesRecordingItem(seriesRecordingInfo));
        }
        return result;

    }

    @Override
    public synchronized SeriesRecordingItem getRecordingSchedule(String seriesUid, String channelId)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {

        // Throws ContentNotFoundException when the series uid and channel pair is not scheduled.
        return new SeriesRecordingItem(getSeriesRecording(seriesUid, channelId));
    }

    @Override
    public boolean isRecordingLocked(String seriesUid, String channelId)
            throws RestApiException, NoUserLoggedInException {

        // Loads the series map if needed and reports whether the uid and channel pair is present;
        // a missing pair gives false instead of an exception.
        return getSeriesRecordingMap().containsSeries(seriesUid, channelId);
    }

    @Override
    public synchronized void recordProgram(String programId, String channelId)
            throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, RecordingNotAllowedException, LicenseException,
            RecordingAlreadySetException {

        // Checks run in this order: non-empty series uid, program on the given channel,
        // RECORDSERIES license, and series not yet scheduled on the channel.
        Program program = EpgManager.getInstance().getProgram(programId);
        SeriesInfo seriesInfo = program.getSeriesInfo();

        if (seriesInfo.getSeriesUid() == null || seriesInfo.getSeriesUid().isEmpty()) {
            throw new RecordingNotAllowedException("Series uid is empty on program " + programId);
        }

        if (!program.getChannelId().equals(channelId)) {
            throw new RecordingNotAllowedException("The channel " + channelId + " does not have program " + programId);
        }

        if (!LicenseManager.getInstance().hasLicense(LicenseType.RECORDSERIES)) {
            throw new LicenseException("User not have license for recording series!");
        }

        SeriesRecordingMap seriesRecordingInfoMap = getSeriesRecordingMap();

        if (seriesRecordingInfoMap.containsSeries(seriesInfo.getSeriesUid(), channelId)) {

            throw new RecordingAlreadySetException("Series recording " + seriesInfo.getSeriesUid() + " on channel " + channelId + " already set.");
        }
        RequestParams params = new RequestParams();
        params.put("program_id", programId);
        params.put("channel_id", "" + channelId);
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        // POST with program, channel and device uid; the response describes the new series
        // schedule.
        RestResponse2 response = OkHttpRestApi.getInstance().post2(buildSeriesRecordingsUrl(UserManager.getInstance().getLoggedInUser()), params);
        SeriesRecordingResponse seriesRecordingInfo = new Gson().fromJson(response.getBody(), SeriesRecordingResponse.class);

        // The new series is added to the cached map so following lookups see it without a reload.
        seriesRecordingInfoMap.addSeriesRecording(seriesRecordingInfo);

        // Cache cleanup
        clearRecordingsCache();
        // This event carries the program id, while updateRecordingState sends the same event type
        // with the series uid.
        EventBus.getInstance().dispatch(ManagerEvent.SERIES_SCHEDULED, new SeriesScheduledEvent(programId, channelId));
    }

    @Override
    public synchronized void deleteRecording(String seriesUid, String channelId)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {

        // Throws ContentNotFoundException before any request when the series is not scheduled on
        // the channel.
        SeriesRecordingMap seriesRecordingInfoMap = getSeriesRecordingMap();

        if (!seriesRecordingInfoMap.containsSeries(seriesUid, channelId)) {
            throw new ContentNotFoundException("Series " + seriesUid + " isn't recorded on channel " + channelId);
        }

        RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        params.put("series_uid", seriesUid);
        params.put("channel_id", channelId);

        // The DELETE goes to the series collection url, with the series named by the uid and
        // channel parameters.
        OkHttpRestApi.getInstance().delete2(buildSeriesRecordingsUrl(UserManager.getInstance().getLoggedInUser()), params);

        // The cached map drops the series only after the DELETE returns; the recordings cache is
        // cleared next, because episodes may have changed.
        seriesRecordingInfoMap.removeSeries(seriesUid, channelId);

        // Cache cleanup
        clearRecordingsCache();

        EventBus.getInstance().dispatch(ManagerEvent.SERIES_CANCELED, new SeriesCanceledEvent(seriesUid, channelId));
    }

    @Override
    public synchronized void updateRecordingState(String seriesUid, String channelId, boolean enabled)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {

        // Suspends or resumes a scheduled series: the PUT carries the enabled flag, and the
        // response replaces the cached series entry.
        SeriesRecordingMap seriesRecordingInfoMap = getSeriesRecordingMap();

        if (!seriesRecordingInfoMap.containsSeries(seriesUid, channelId)) {
            throw new ContentNotFoundException("Series " + seriesUid + " isn't recorded on channel " + channelId);
        }

        RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        params.put("series_uid", seriesUid);
        params.put("channel_id", channelId);
        params.put("recording_enabled", enabled);

        RestResponse2 response = OkHttpRestApi.getInstance().put2(buildSuspendUrl(UserManager.getInstance().getLoggedInUser()), params);

        SeriesRecordingResponse recordingResponse = new Gson().fromJson(response.getBody(), SeriesRecordingResponse.class);

        // Remove then add replaces the old entry with the backend's new state under the same key.
        seriesRecordingInfoMap.removeSeries(seriesUid, channelId);
        seriesRecordingInfoMap.addSeriesRecording(recordingResponse);

        // Cache cleanup
        clearRecordingsCache();

        // Enabling is announced as SERIES_SCHEDULED and disabling as SERIES_CANCELED.
        if (enabled) {
            EventBus.getInstance().dispatch(ManagerEvent.SERIES_SCHEDULED, new SeriesScheduledEvent(seriesUid, channelId));
        } else {
            EventBus.getInstance().dispatch(ManagerEvent.SERIES_CANCELED, new SeriesCanceledEvent(seriesUid, channelId));
        }
    }

    @Override
    public synchronized void playRecording(String recordingId)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException, LicenseException, RecordingNotFoundException {

        // Adopts a series episode: it must belong to a series, and the ADOPT_EPISODE license is
        // needed before the POST.
        RecordingItem recording = findRecording(recordingId);

        if (recording.getSeriesUid() == null || recording.getSeriesUid().isEmpty()) {
            throw new ContentNotFoundException("Recording object " + recordingId + " doesn't belong to series.");
        }

        if (!LicenseManager.getInstance().hasLicense(LicenseType.ADOPT_EPISODE)) {
            throw new LicenseException("User does not have license for recording adoption!");
        }
        RequestParams params = new RequestParams();
        params.put("recording_id", "" + recordingId);
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        RestResponse2 response = OkHttpRestApi.getInstance().post2(buildAdoptEpisodeUrl(UserManager.getInstance().getLoggedInUser()), params);

        // The response is the adopted recording; cacheRecording replaces the cached item with the
        // same id.
        RecordingInfo recordingInfo = new Gson().fromJson(response.getBody(), RecordingInfo.class);
        cacheRecording(recordingInfo);

        // The adopted id is then dropped from the cached series episode list, so the series no
        // longer lists it.
        getSeriesRecording(recording.getSeriesUid(), recording.getChannelId()).getEpisodes().remove(recording.getRecordingId());
        EventBus.getInstance().dispatch(ManagerEvent.EPISODE_ADOPTED, new EpisodeAdoptedEvent(recordingId));
    }

    /**
     * Returns a recording item for passed recording ID. Will try to look for the item in the backend.
     *
     * @param recordingId ID of the recording item.
     * @return recording item.
     * @throws RecordingNotFoundException if recording item could not be found.
     */
    private RecordingItem fetchRecordingItem(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {

        // Asks for one recording by id in a single-page request.
        RequestParams params = new RequestParams();
        params.put("recording_id", "" + recordingId);
        params.put("page_size", "1");

        RecordingInfo newRecording = fetchRecordingInfo(params);

        // Null means the backend list came back empty for this id.
        if (newRecording == null) {
            throw new RecordingNotFoundException("Recording " + recordingId + " not found.");
        }
        // The fresh data replaces any cached item with the same id before it is returned.
        cacheRecording(newRecording);
        return new RecordingItem(newRecording);
    }

    /**
     * Searches for recording item in the cache.
     *
     * @param recordingId ID of the recording item.
     * @return recording item.
     * @throws RecordingNotFoundException if recording item could not be found in the cache.
     */
    private RecordingItem findRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {

        // Reads the per-profile cached list and loads it once on a miss; the second read picks up
        // the list loadRecordingItems just stored.
        CacheApi cacheApi = CacheManagerImpl.getInstance();
        List<RecordingItem> cachedRecordings = cacheApi.get(CacheKey.USER_RECORDINGS,
                String.valueOf(UserManager.getInstance().getLoggedInUser().getProfileId()), List.class);
        if (cachedRecordings == null) {
            loadRecordingItems();
            cachedRecordings = cacheApi.get(CacheKey.USER_RECORDINGS,
                    String.valueOf(UserManager.getInstance().getLoggedInUser().getProfileId()), List.class);
        }
        if (cachedRecordings == null) {
            throw new RecordingNotFoundException("Recording " + recordingId + " not found.");
        }

        // Matches by recording id and returns the first hit.
        for (RecordingItem currentRecording : cachedRecordings) {
            if (currentRecording.getRecordingId().equals(recordingId)) {
                return currentRecording;
            }
        }

        throw new RecordingNotFoundException("Recording " + recordingId + " not found.");
    }

    /**
     * Entries with the same recording id are all removed first so the list holds one item per id,
     * and the new item is appended at the end.
     */
    private void cacheRecording(RecordingInfo recording) throws NoUserLoggedInException {
        List<RecordingItem> cachedRecordings = CacheManagerImpl.getInstance().get(
                CacheKey.USER_RECORDINGS,
                String.valueOf(UserManager.getInstance().getLoggedInUser().getProfileId()),
                List.class);

        if (cachedRecordings == null) {
            cachedRecordings = new ArrayList<RecordingItem>();
        }

        // An iterator is used because items are removed while looping.
        Iterator<RecordingItem> itr = cachedRecordings.iterator();
        while (itr.hasNext()) {
            if (itr.next().getRecordingId().equals(recording.getRecordingId())) {
                itr.remove();
            }
        }

        cachedRecordings.add(new RecordingItem(recording));
    }

    private SeriesRecording getSeriesRecording(String seriesUid, String channelId)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {

        // Loads the per-profile series map if needed and looks the series up by its combined key.
        SeriesRecordingMap seriesRecordingInfoMap = getSeriesRecordingMap();

        if (seriesRecordingInfoMap == null) {
            throw new ContentNotFoundException("Cannot get series recordings list...");
        }

        // The lookup key is built by buildSeriesKey from the uid and channel id.
        SeriesRecording seriesRecordingInfo = seriesRecordingInfoMap.getSeriesRecordingInfoMap().get(buildSeriesKey(seriesUid, channelId));

        if (seriesRecordingInfo == null) {
            throw new ContentNotFoundException("Series " + seriesUid + " isn't recorded on channel " + channelId);
        }
        return seriesRecordingInfo;
    }

    /**
     * Builds series key for the result map
     *
     * @param seriesUid series id
     * @param channelId channel id
     * @return key used in result map
     */
    public static String buildSeriesKey(String seriesUid, String channelId) {
        // For example, series "S1" on channel "12" gives the key "S1_12".
        return seriesUid + "_" + channelId;
    }

    private List<RecordingItem> toRecordingItems(List<RecordingInfo> recordings) {
        // A null input gives an empty list; each RecordingInfo is wrapped in a RecordingItem in
        // the same order.
        List<RecordingItem> result = new ArrayList<RecordingItem>();

        if (recordings != null) {
            for (RecordingInfo recording : recordings) {
                result.add(new RecordingItem(recording));
            }
        }
        return result;
    }

    /**
     * Loads recordings list. If there is a cache then takes it from cache.
     *
     * @return recordings list
     * @throws RestApiException if the request fails.
     * @throws NoUserLoggedInException if no user is logged in.
     */
    private List<RecordingItem> loadRecordingItems() throws RestApiException, NoUserLoggedInException {

        // The cache entry is keyed by profile id, so each profile keeps its own list.
        UserProfile currentUser = UserManager.getInstance().getLoggedInUser();
        CacheApi cacheApi = CacheManagerImpl.getInstance();

        List<RecordingItem> result = cacheApi.get(CacheKey.USER_RECORDINGS, String.valueOf(currentUser.getProfileId()), List.class);
        if (result == null) {
            RequestParams params = new RequestParams();
            // Sets the page size requested from the backend for each page of the list.
            params.put("page_size", "100");
            RecordingListRequest request = new RecordingListRequest();

            // The raw paged data is converted into RecordingItems before caching, so the cache
            // holds the wrapped items.
            result = toRecordingItems((List) OkHttpRestApi.getInstance().getAllPages(request, RecordingListRequest.class, buildRecordingsUrl(currentUser), params, true).getData());
            cacheApi.put(CacheKey.USER_RECORDINGS, String.valueOf(currentUser.getProfileId()), result);
            // RECORDINGS_REFRESHED is dispatched only when a backend fetch happened, not on cache
            // hits.
            EventBus.getInstance().dispatch(ManagerEvent.RECORDINGS_REFRESHED);
        }

        return result;
    }

    private synchronized SeriesRecordingMap getSeriesRecordingMap() throws NoUserLoggedInException, RestApiException {

        UserProfile currentUser = UserManager.getInstance().getLoggedInUser();
        CacheApi cacheApi = CacheManagerImpl.getInstance();

        // Like the recordings list, the series map is cached per profile and fetched with page
        // size 100 only on a miss.
        SeriesRecordingMap result = cacheApi.get(CacheKey.USER_SERIES_RECORDINGS, String.valueOf(currentUser.getProfileId()), SeriesRecordingMap.class);
        if (result == null) {
            RequestParams params = new RequestParams();
            params.put("page_size", "100");
            RecordingCollectionCache request = new RecordingCollectionCache();

            result = (SeriesRecordingMap) OkHttpRestApi.getInstance().getAllPages(request, RecordingCollectionCache.class, buildSeriesRecordingsUrl(currentUser), params, true).getData();
            cacheApi.put(CacheKey.USER_SERIES_RECORDINGS, String.valueOf(currentUser.getProfileId()), result);
            // Sent only after a backend fetch, so listeners learn the series data was reloaded.
            EventBus.getInstance().dispatch(ManagerEvent.SERIES_RECORDINGS_REFRESHED);
        }

        return result;
    }

    private synchronized Map<String, RecordingInfo2> getTimeshiftInfoMap() throws RestApiException, NoUserLoggedInException {

        UserProfile currentUser = UserManager.getInstance().getLoggedInUser();
        CacheApi cacheApi = CacheManagerImpl.getInstance();

        // Keyed by region id rather than profile id, so profiles in the same region share one
        // timeshift map.
        Map<String, RecordingInfo2> result = cacheApi.get(CacheKey.TIMESHIFT_INFO, String.valueOf(currentUser.getRegionId()), Map.class);
        if (result == null) {
            RequestParams params = new RequestParams();
            params.put("page_size", "100");
            TimeshiftInfoRequest request = new TimeshiftInfoRequest();

            result = (Map) OkHttpRestApi.getInstance().getAllPages(request, TimeshiftInfoRequest.class, buildTimeshiftUrl(currentUser), params, true).getData();
            // Unlike the other loaders, this one dispatches no refresh event.
            cacheApi.put(CacheKey.TIMESHIFT_INFO, String.valueOf(currentUser.getRegionId()), result);
        }

        return result;
    }

    private RecordingInfo findTimeshiftRecording(String programId)
            throws ProgramNotFoundException, RestApiException, NoUserLoggedInException, ChannelNotFoundException {

        RecordingInfo result = null;
        // Returns data only when the TIMESHIFTING license is present and the program's channel has
        // timeshift options. Every other case, including a missing license, ends in
        // ProgramNotFoundException.
        if (LicenseManager.getInstance().hasLicense(LicenseType.TIMESHIFTING)) {
            Program program = EpgManager.getInstance().getProgram(programId);
            RecordingInfo2 recordingInfo = getRecordingOptions(program.getChannelId());
            if (recordingInfo != null) {
                // A hit in the LRU cache skips the request entirely.
                result = recordingInfoCache.get(programId);
                if (result == null) {
                    RequestParams params = new RequestParams();
                    params.put("channel_id", program.getChannelId());
                    params.put("program_id", programId);
                    params.put("page_size", "1");
                    // Filtered by both channel and program with one result requested.
                    result = fetchRecordingInfo(params);
                    if (result != null) {
                        // Only non-null results are cached, so a miss is retried on the next call.
                        recordingInfoCache.put(programId, result);
                    }
                }
            }
        }
        if (result == null) {
            throw new ProgramNotFoundException("Program with id " + programId + " not found!");
        }
        return result;
    }

    private RecordingInfo fetchRecordingInfo(RequestParams params) throws NoUserLoggedInException, RestApiException {
        RecordingListRequest recordingInfoRequest;
        recordingInfoRequest = new RecordingListRequest();

        // Returns the first item of the result, or null when the data is null or empty.
        List<RecordingInfo> recordingInfos = (List) OkHttpRestApi.getInstance().getAllPages(recordingInfoRequest, RecordingListRequest.class, buildRecordingsUrl(UserManager.getInstance().getLoggedInUser()), params, false).getData();
        return recordingInfos != null && recordingInfos.size() > 0 ? recordingInfos.get(0) : null;
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        // Drops the region's timeshift map so it is refetched after the channel list changes;
        // errors such as no logged-in user are logged and not thrown.
        if (event == ManagerEvent.CHANNEL_LIST_REFRESHED) {

            try {
                CacheManagerImpl.getInstance().remove(CacheKey.TIMESHIFT_INFO, "" + UserManager.getInstance().getLoggedInUser().getRegionId());
            } catch (Exception e) {
                Logger.error(TAG, "Exception occurred in refreshing timeshift infos when channel list refreshed event received: ", e);
            }

        } else if (event == ManagerEvent.RESOURCE_CHANGED) {
            // The resource type is read from the event data; null or other types leave the caches
            // untouched.
            ResourceType currentResource = ResourceChangedEvent.resourceFrom(event, eventData);

            if (currentResource != null) {
                if (currentResource == ResourceType.RECORDINGS) {
                    Logger.debug(TAG, "Received message that recording list changed, clearing cache...");
                    clearRecordingsCache();
                } else if (currentResource == ResourceType.SERIES) {
                    Logger.debug(TAG, "Received message that series recordings list changed, clearing cache...");
                    clearSeriesRecordingsCache();
                }
            }
        } else if (event == ManagerEvent.APPLICATION_RESUMED) {
            // On resume, both recordings and series lists are dropped, so the next reads fetch
            // fresh data from the backend.
            clearRecordingsCache();
            clearSeriesRecordingsCache();
        }
    }

    private void clearRecordingsCache() {
        // Removes the whole USER_RECORDINGS group rather than one profile's entry as the timeshift
        // handler does with its key.
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_RECORDINGS);
    }

    /**
     * Removes the whole USER_SERIES_RECORDINGS group; the next getSeriesRecordingMap call
     * refetches it.
     */
    private void clearSeriesRecordingsCache() {
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_SERIES_RECORDINGS);
    }

    /**
     * Prepares the URL for requesting a list of recordings.
     *
     * @return formatted URL
     */
    private String buildRecordingsUrl(UserProfile user) {
        // The url is the middleware address plus a configured path template. For example, with
        // region 5, profile 7 and a template holding {regionId} and {userId}, both placeholders
        // become 5 and 7; a template without them is left unchanged.
        String result;

        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.RECORDINGS_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

    private String buildSeriesRecordingsUrl(UserProfile user) {
        String result;

        // Same pattern with the series recordings path; used for listing, creating and deleting
        // series schedules.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.SERIES_RECORDINGS_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

    private String buildAdoptEpisodeUrl(UserProfile user) {
        String result;

        // Builds the endpoint the adoption POST in playRecording goes to.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.ADOPT_SERIES_EPISODE_RECORDING_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

    private String buildTimeshiftUrl(UserProfile user) {
        String result;

        // The timeshift path is filled with the same region and profile values, though its cache
        // key uses the region only.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.TIMESHIFT_RECORDINGS_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

    private String buildQuotaUrl(UserProfile user) {
        String result;

        // Builds the quota url read on every getRecordingQuota call.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.QUOTA_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

    private String buildDeleteRecordingUrl(UserProfile user, String recordingId) {
        String result;

        // Besides region and user, {recordingId} is filled with the id of the recording to delete.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.DELETE_RECORDING_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));
        result = result.replace("{recordingId}", "" + recordingId);

        return result;
    }

    private String buildStopRecordingUrl(UserProfile user, String recordingId) {
        String result;

        // Fills {recordingId} for the PUT that stops an instant recording.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.STOP_RECORDING_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));
        result = result.replace("{recordingId}", "" + recordingId);

        return result;
    }

    private String buildDeleteSeriesEpisodeUrl(UserProfile user, String recordingId) {
        String result;

        // Fills {recordingId} with the episode id; the series and channel go as request
        // parameters.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.DELETE_SERIES_EPISODE_RECORDING_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));
        result = result.replace("{recordingId}", "" + recordingId);

        return result;
    }

    private String buildSuspendUrl(UserProfile user) {
        String result;

        // Builds the url for the PUT that suspends or resumes a series.
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        result = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.SUSPEND_OR_RESUME_SERIES_RECORDINGS_URL", String.class);
        result = result.replace("{regionId}", String.valueOf(user.getRegionId()));
        result = result.replace("{userId}", String.valueOf(user.getProfileId()));

        return result;
    }

}
