/*
 * Declares the recording operations: listing recordings (all, per channel, scheduled, finished,
 * series infos), fetching details and playable media, scheduling, pausing, stopping, playing and
 * deleting recordings, toggling series schedules and reading the quota. Every call except
 * canRecordProgram and isRecording declares NoUserLoggedInException and RestApiException, so only
 * those two return without a login or REST failure reaching the caller. Recordings are addressed
 * by several keys: a recording id, a program id, or a series uid paired with a channel id, and
 * each method's signature fixes which one it needs.
 */
package tv.fenlebex.library.managers.content.api.recording;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.configuration.api.ConfigurationException;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingQuota2;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.license.api.LicenseException;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface RecordingManager {

    List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException;

    List<RecordingItem> getRecordingsForChannel(String channelId) throws RestApiException, NoUserLoggedInException;

    /**
     * Keyed by recording id. getRecordingMedia further down resolves media from a program id and
     * adds the license, program and channel failures that lookup can raise.
     */
    List<MediaResource> getRecordingMediaItems(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;

    /**
     * Takes a program id, unlike getRecordingById, which takes the recording's own id.
     */
    RecordingItem getRecordingDetails(String programId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;

    void stopRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException, ContentNotFoundException;

    /**
     * pauseRecording alone declares InvalidActionException, so a pause can be refused for a
     * recording that exists.
     */
    void pauseRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException, InvalidActionException;

    void playRecording(String recordingId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException, LicenseException, RecordingNotFoundException;

    /**
     * Options are looked up per channel and can fail on licensing or an unknown channel.
     */
    RecordingInfo2 getRecordingOptions(String channelId) throws RestApiException, NoUserLoggedInException, LicenseException, ChannelNotFoundException;

    /**
     * id is interpreted together with the RecordingType. This call declares the widest set of
     * failures in the interface, covering quota, licensing, parental locks, purchase state and an
     * instant recording already in progress, and returns the scheduled item.
     */
    RecordingItem scheduleRecording(RecordingType type, String id) throws RestApiException, NoUserLoggedInException, LicenseException, ConfigurationException, RecordingNotAllowedException, ProgramNotFoundException, ChannelNotFoundException, RecordingAlreadySetException, InstantRecordingAlreadyInProgressException, QuotaExceededException, ContentParentallyLockedException, ContentNotPurchasedException;

    RecordingItem getRecordingById(String id) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;

    /**
     * Deletion needs the channel id as well as the recording id.
     */
    void deleteRecording(String recordingId, String channelId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;

    /**
     * Series schedules are identified by seriesUid plus channelId, and enabled carries the
     * requested state.
     */
    void updateRecordingState(String seriesUid, String channelId, boolean enabled) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;

    /**
     * Takes the Program itself and declares no checked exceptions, unlike the lookups around it.
     */
    boolean canRecordProgram(Program currentProgram);

    List<RecordingItem> getScheduledRecordings() throws RestApiException, NoUserLoggedInException;

    /**
     * Unlike scheduleRecording, this returns nothing and needs both program and channel ids.
     */
    void recordProgram(String programId, String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, RecordingNotAllowedException, LicenseException, RecordingAlreadySetException;

    boolean isRecording(String programId);

    /**
     * Declares no RecordingNotFoundException, so a program without a recording is not reported
     * through that exception.
     */
    RecordingItem getRecordingForProgram(String programId) throws LicenseException, RestApiException, NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException;

    RecordingQuota2 getRecordingQuota() throws NoUserLoggedInException, RestApiException;

    /**
     * Like canPlayRecording and getRecordingSchedule, keyed by seriesUid plus channelId.
     */
    boolean isRecordingLocked(String seriesUid, String channelId) throws RestApiException, NoUserLoggedInException;

    boolean canPlayRecording(String seriesUid, String channelId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;

    List<RecordingItem> getFinishedRecordings() throws RestApiException, NoUserLoggedInException;

    List<MediaResource> getRecordingMedia(String programId) throws LicenseException, RestApiException, NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException;

    List<SeriesRecordingItem> getRecordingInfos() throws RestApiException, NoUserLoggedInException;

    SeriesRecordingItem getRecordingSchedule(String seriesUid, String channelId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;
}
