/*
 * Serves electronic program guide data for the logged-in profile: single programs, day listings
 * per channel, recommendations and reminders, each read from a shared cache before falling back to
 * REST calls against the middleware. Day listings flow from getProgramsForDates through
 * getProgramsGroupedByChannel into loadMiddlewarePrograms and, when DVB is supported,
 * loadDvbPrograms; gaps in each channel's timeline are padded with placeholder programs, and
 * requested channels with no data get a whole-day placeholder in fillMissingChannels. The field
 * maxDaysOffset bounds which dates are accepted and is re-read whenever the configuration is
 * refreshed. The field cacheTime carries the last EPG response's max age so later placeholders
 * expire with it. Reminders are cached per profile and kept in step with the server through POST
 * and DELETE calls, except for DVB programs, and each change is announced on the event bus.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.i18n.TranslationKey;
import tv.fenlebex.library.managers.cache.api.CacheApi;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.ReminderAlreadySetException;
import tv.fenlebex.library.managers.content.api.epg.ReminderNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.content.impl.data.EpgRequest;
import tv.fenlebex.library.managers.content.impl.data.RemindersRequest;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ProgramRefreshedEvent;
import tv.fenlebex.library.managers.events.ReminderEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * EpgManagerImpl - provides EPG programs, reminders and recommendations.
 *
 */

public class EpgManagerImpl implements EpgManager, EventListener {

    private static final String TAG = "EPGManager";

    /**
     * Fixed English locale for String.format in buildEpgParams, so the time-zone offset is written
     * with ASCII digits whatever the device locale is.
     */
    private static Locale locale = new Locale("en");
    /**
     * Number of days before and after today that EPG data may be requested for; set in the
     * constructor and again on CONFIGURATION_REFRESHED, and used by getDates, findAdjacentProgram,
     * getProgramsGroupedByChannel and loadDvbPrograms.
     */
    private int maxDaysOffset;
    /**
     * Expiry in seconds for placeholder programs; starts at 110 and is overwritten with the max
     * age of each middleware EPG response in loadMiddlewarePrograms, which fillMissingChannels
     * then reuses.
     */
    private int cacheTime = 110;

    /**
     * Singleton instance.
     */
    private static EpgManagerImpl instance;

    /**
     * Class constructor.
     *
     */
    private EpgManagerImpl() {

        // Read once when the singleton is built, so getDates and the range checks work before any
        // configuration event arrives.
        maxDaysOffset = ConfigurationManagerImpl.getInstance().get("epg.client.MAX_DAYS_OFFSET", Integer.class);

        // Only these two events reach onEventReceived; other manager events are never delivered to
        // this instance.
        EventBus.getInstance().register(this, new ManagerEvent[]{
                ManagerEvent.RESOURCE_CHANGED,
                ManagerEvent.CONFIGURATION_REFRESHED});
    }

    /**
     * Retrieve singleton instance.
     *
     * @return singleton instance
     */
    public static EpgManager getInstance() {
        // Lazy creation on first call; the constructor's configuration read and event registration
        // happen at that moment.
        if (instance == null) {
            instance = new EpgManagerImpl();
        }
        return instance;
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event ev) {
        // Event types other than the two handled cases fall through the switch with no effect.
        switch (event) {
            case CONFIGURATION_REFRESHED: {
                // Picks up a new day range; lists already cached under other ranges are left as
                // they are.
                maxDaysOffset = ConfigurationManagerImpl.getInstance().get("epg.client.MAX_DAYS_OFFSET", Integer.class);
                break;
            }
            case RESOURCE_CHANGED: {
                // Only a REMINDERS resource change drops the cached reminder lists, so the next
                // loadReminders call goes back to the server.
                ResourceType type = ResourceChangedEvent.resourceFrom(event, ev);
                if (type != null) {
                    if (type == ResourceType.REMINDERS) {
                        CacheManagerImpl.getInstance().removeGroup(CacheKey.REMINDERS_LIST);
                    }
                }
                break;
            }
        }
    }


    @Override
    public Program getProgram(String programId) throws NoUserLoggedInException, ProgramNotFoundException, RestApiException {
        // Returns the cached entry when it is live or DVB-sourced, otherwise the cached entry or a
        // fresh network copy, as loadProgram decides with followRecommend false.
        return loadProgram(programId, false);
    }

    @Override
    public Program getCurrentProgram(String channelId) throws NoUserLoggedInException, ProgramNotFoundException, RestApiException {
        // The channel id is used as the cache and request key, and followRecommend true forces a
        // network fetch when the cached entry has no description.
        return loadProgram(channelId, true);
    }

    @Override
    public Program getNextProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException, ProgramNotFoundException {

        // Scans today's list for the channel and returns the first program whose isAiring is true;
        // placeholders from the padding steps are part of that list.
        List<Program> programs = getSeriesPrograms(channelId);
        Program program = null;
        for (Program candidate : programs) {
            if (candidate.isAiring()) {
                program = candidate;
                break;
            }
        }

        // No airing entry in today's list, including an empty list, ends here.
        if (program == null) {
            String msg = "Cannot find current program on channel " + channelId;
            throw new ProgramNotFoundException(msg);
        }
        return program;
    }

    @Override
    public Program getProgramById(final String programId) throws NoUserLoggedInException, ProgramNotFoundException, RestApiException, ProgramDateLimitReachedException {
        // Looks up the given program first so its channel and start date drive the search.
        Program program = getProgram(programId);
        Date startDate = program.getStartDate();

        List<Program> programs = getProgramsForChannel(program.getChannelId(), startDate);
        // With next true this returns the first program that starts strictly after the given
        // program's start, moving into the following day if needed.
        return findAdjacentProgram(startDate, program.getChannelId(), programs, true, false);
    }

    @Override
    public Program getLatestProgram(String channelId) throws NoUserLoggedInException, ProgramNotFoundException, RestApiException, ProgramDateLimitReachedException {
        // Today's list for the channel, including any placeholder entries.
        List<Program> programs = getSeriesPrograms(channelId);

        // Compared with each start in list order, so the first program that starts later than now
        // is returned.
        long now = DateUtils3.currentTimeMillis();

        for (Program program : programs) {
            if (program.getStartMillis() > now) {
                return program;
            }
        }

        // The channel lookup only makes the error message readable; both branches end in
        // ProgramNotFoundException.
        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(channelId);
            throw new ProgramNotFoundException("Cannot find next program on channel " + channel.getChannelName());
        } catch (ChannelNotFoundException exc) {
            Logger.error(TAG, exc);
            throw new ProgramNotFoundException("Cannot find next program on channel " + channelId);
        }
    }

    @Override
    public Program getPreviousProgram(String programId) throws NoUserLoggedInException, ProgramNotFoundException, RestApiException, ProgramDateLimitReachedException {
        // Same steps as getProgramById but searching backwards from the program's start.
        Program program = getProgram(programId);
        Date startDate = program.getStartDate();

        List<Program> programs = getProgramsForChannel(program.getChannelId(), startDate);
        // Returns the last program that starts strictly before the given one's start, looking into
        // the previous day when the same day has none.
        return findAdjacentProgram(startDate, program.getChannelId(), programs, false, false);
    }

    @Override
    public List<Program> getSeriesPrograms(String channelId) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException {
        // Delegates with today's date, so this is the same as getProgramsForChannel for today.
        Date today = DateUtils3.today();
        return getProgramsForChannel(channelId, today);
    }

    @Override
    public List<Program> getProgramsForChannel(String channelId, Date date) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException {

        // A one-date, one-channel request; fillMissingChannels guarantees the channel has a list,
        // at least a whole-day placeholder.
        Map<String, List<Program>> programs = getProgramsForDates(new Date[]{date}, Collections.singletonList(channelId));
        // Other channels loaded for the date are dropped from the answer.
        return programs.get(channelId);
    }

    @Override
    public Map<String, List<Program>> getProgramsByChannel(Date date) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException {
        // Every channel in the channel map is requested, so each one gets at least a whole-day
        // placeholder for the date.
        Map<String, UserChannel> channelMap = ChannelManagerImpl.getInstance().getChannelMap(false);
        return getProgramsForDates(new Date[]{date}, new ArrayList<>(channelMap.keySet()));
    }

    @Override
    public List<Program> getPrograms() throws NoUserLoggedInException, RestApiException {
        List<Program> programs;
        // Throws NoUserLoggedInException before any cache lookup when nobody is logged in.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        // Recommendations are cached per region id and profile id, with the expiry taken from the
        // response.
        List cached = CacheManagerImpl.getInstance().get(CacheKey.TV_RECOMMENDATIONS, profile.getRegionId() + "_" + profile.getProfileId(), List.class);
        // The cached value is cast without checking element types.
        if (cached != null) {
            programs = (List<Program>) cached;
        } else {
            RestResponse<List<Program>> response = fetchRecommendations();
            programs = response.getData();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.TV_RECOMMENDATIONS, profile.getRegionId() + "_" + profile.getProfileId(), programs, response.getMaxAge());
        }
        // Runs on cached and fresh lists alike, so channels that became unavailable drop out
        // without refetching.
        return filterAvailableChannels(programs);
    }

    /**
     * Keeps only programs whose channel lookup succeeds, in their original order; the lookup
     * result itself is discarded.
     */
    private List<Program> filterAvailableChannels(List<Program> programs) {
        List<Program> result = new ArrayList<>();
        for (Program program : programs) {
            try {
                ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
                result.add(program);
            } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public List<Reminder> getReminders() throws NoUserLoggedInException, RestApiException {
        // Comes from the per-profile cache or, on a miss, from the server.
        List<Reminder> reminders = loadReminders();

        // Keep only reminders that have not been activated yet:
        List<Reminder> filteredReminders = CollectionUtils.filter(reminders, new Predicate<Reminder>() {
            private boolean isInactive(Reminder reminder) {
                return !reminder.isActivated();
            }

            @Override
            public boolean apply(Reminder reminder) {
                return isInactive(reminder);
            }
        });

        // Orders by start time ascending; two reminders with the same start keep an order the
        // comparator leaves undefined.
        Collections.sort(filteredReminders, new Comparator<Reminder>() {
            private int compareByStartTime(Reminder reminder1, Reminder reminder2) {
                return Long.valueOf(reminder1.getStartTime()).compareTo(reminder2.getStartTime());
            }

            @Override
            public int compare(Reminder reminder1, Reminder reminder2) {
                return compareByStartTime(reminder1, reminder2);
            }
        });

        return filteredReminders;
    }

    @Override
    public Reminder getReminder(final String programId) throws RestApiException, NoUserLoggedInException {
        // Searches only reminders that are not activated yet, as getReminders filters them.
        List<Reminder> reminders = getReminders();
        if (!reminders.isEmpty()) {
            // The first reminder with a matching program id wins; the channel is not compared
            // here.
            Reminder result = CollectionUtils.find(reminders, new Predicate<Reminder>() {
                private boolean isForProgram(Reminder reminder) {
                    return reminder.getProgramId().equals(programId);
                }

                public boolean apply(Reminder reminder) {
                    return isForProgram(reminder);
                }
            });
            if (result != null) {
                return result;
            }
        }
        // Null means no pending reminder for the id, including when the list is empty.
        return null;
    }

    @Override
    public Reminder setReminder(final String programId, long reminderOffset) throws ProgramNotFoundException, ReminderAlreadySetException, NoUserLoggedInException, RestApiException {
        // Fails with ProgramNotFoundException before any reminder work if the program cannot be
        // loaded.
        Program program = getProgram(programId);
        final String channelId = program.getChannelId();

        List<Reminder> reminders = getReminders();
        if (!reminders.isEmpty()) {
            // A duplicate needs both the program id and the channel id to match.
            boolean alreadySet = CollectionUtils.exists(reminders, new Predicate<Reminder>() {
                private boolean isSameProgramAndChannel(Reminder reminder) {
                    return reminder.getProgramId().equals(programId) && reminder.getChannelId().equals(channelId);
                }

                public boolean apply(Reminder reminder) {
                    return isSameProgramAndChannel(reminder);
                }
            });

            if (alreadySet) {
                throw new ReminderAlreadySetException(String.format("Reminder for program id: %s is already set!", programId));
            }

        } else {
            // An empty list from getReminders is replaced with a fresh list before the new
            // reminder is added.
            reminders = new ArrayList<>();
        }

        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        // DVB programs are only recorded locally; other sources are registered on the server with
        // the offset and this device's uid before the cache is touched, so a failed POST leaves
        // the cache unchanged.
        if (program.getSource() != ContentSource.DVB) {
            String uid = DeviceManagerImpl.getInstance().getDeviceUid();
            RequestParams params = new RequestParams();
            params.put("reminder_offset", reminderOffset);
            params.put("device_uid", uid);

            String url = buildReminderProgramUrl(profile, programId);
            OkHttpRestApi.getInstance().post2(url, params);
        }

        // Start time comes from the program, so the reminder sorts with the others in
        // getReminders.
        Reminder reminder = new Reminder(programId, channelId, program.getStartMillis(), reminderOffset);
        reminders.add(reminder);

        String profileId = Long.toString(profile.getProfileId());
        // The profile's cached list is replaced with the pending reminders plus the new one,
        // stored without an expiry; reminders that getReminders filtered out are not in what is
        // stored.
        CacheManagerImpl.getInstance().put(CacheKey.REMINDERS_LIST, profileId, reminders);

        // Listeners get the program id and channel id once the cache holds the new reminder.
        EventBus.getInstance().dispatch(ManagerEvent.REMINDER_ADDED, new ReminderEvent(programId, reminder.getChannelId()));
        return reminder;
    }

    @Override
    public void removeReminder(final Program program) throws ReminderNotFoundException, NoUserLoggedInException, RestApiException {
        // Only pending (not activated) reminders can be found and removed.
        List<Reminder> reminders = getReminders();
        // An empty list and an unmatched program id throw the same exception type with the same
        // message.
        if (reminders.isEmpty()) {
            throw new ReminderNotFoundException(String.format("Reminder for program id: %s was not found!", program.getProgramId()));
        }

        Reminder programReminder = CollectionUtils.find(reminders, new Predicate<Reminder>() {
            private boolean isForProgram(Reminder reminder) {
                return reminder.getProgramId().equals(program.getProgramId());
            }

            public boolean apply(Reminder reminder) {
                return isForProgram(reminder);
            }
        });
        if (programReminder == null) {
            throw new ReminderNotFoundException(String.format("Reminder for program id: %s was not found!", program.getProgramId()));
        }

        // Removed from the in-memory list before the server call; if the DELETE throws, the cache
        // is not rewritten.
        reminders.remove(programReminder);
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        // Only non-DVB programs have a server-side reminder to delete, matching the split in
        // setReminder.
        if (program.getSource() != ContentSource.DVB) {
            String uid = DeviceManagerImpl.getInstance().getDeviceUid();
            RequestParams params = new RequestParams();
            params.put("device_uid", uid);

            String url = buildReminderProgramUrl(profile, program.getProgramId());
            OkHttpRestApi.getInstance().delete2(url, params);
        }

        String profileId = Long.toString(profile.getProfileId());
        // Overwrites the cached list with the remaining pending reminders, without an expiry.
        CacheManagerImpl.getInstance().put(CacheKey.REMINDERS_LIST, profileId, reminders);

        // Uses the ids held by the reminder, not by the passed program.
        EventBus.getInstance().dispatch(ManagerEvent.REMINDER_REMOVED, new ReminderEvent(programReminder.getProgramId(), programReminder.getChannelId()));
    }

    @Override
    public List<Date> getDates() {
        // Builds 2 * maxDaysOffset + 1 dates, oldest first, each keeping the current time of day;
        // with maxDaysOffset 2 the list is today-2, today-1, today, today+1, today+2.
        List<Date> dates = new ArrayList<>();
        Date today = DateUtils3.now();
        Calendar calendar = Calendar.getInstance();

        // past days
        for (int i = maxDaysOffset; i >= 1; --i) {

            // Resetting from today before each add keeps the offsets absolute instead of adding
            // up.
            calendar.setTime(today);
            calendar.add(Calendar.DATE, -i);
            dates.add(calendar.getTime());
        }
        dates.add(today);
        // future days
        for (int i = 1; i <= maxDaysOffset; ++i) {

            calendar.setTime(today);
            calendar.add(Calendar.DATE, i);
            dates.add(calendar.getTime());
        }

        return dates;
    }

    /**
     * Resolves a program from the EPG_PROGRAMS cache first and only asks the network when the
     * cache has nothing usable.
     */
    private Program loadProgram(String programId, boolean followRecommend) throws ProgramNotFoundException, RestApiException, NoUserLoggedInException {

        Program program;
        CacheApi cache = CacheManagerImpl.getInstance();
        // The trailing true is passed to getAllowExpired for every lookup; placeholder and DVB
        // entries stored by the loaders are found here under their ids.
        Program cachedProgram = cache.getAllowExpired(CacheKey.EPG_PROGRAMS, programId, Program.class, true);

        if (cachedProgram != null) {
            // Live or DVB-sourced entries are returned straight away, even when a description is
            // missing.
            if (cachedProgram.isLive() || cachedProgram.getSource() == ContentSource.DVB) {
                Log.d(TAG, "getProgram: CACHE HIT: " + programId);
                return cachedProgram;
            }
            // A recommended lookup needs the description, so a cached entry without one is fetched
            // again.
            if (followRecommend && cachedProgram.getDescription() == null) {
                Log.d(TAG, "getProgram: NO DESCRIPTION FOR: " + programId);
                program = requestProgramFromNetwork(programId);
            } else {
                program = cachedProgram;
            }
        } else {
            program = requestProgramFromNetwork(programId);
        }
        return program;
    }

    /**
     * Fetches one program, attaches its channel when found, caches it for the response's max age
     * and announces a refresh when the data did not come from a cache.
     */
    private Program requestProgramFromNetwork(String programId) throws ProgramNotFoundException, RestApiException, NoUserLoggedInException {
        Program program;
        // Local variable; the field of the same name is not changed by this method.
        int cacheTime;
        RestResponse<Program> response = fetchProgram(programId);
        program = response.getData();
        cacheTime = response.getMaxAge();

        // A response without data is treated as an unknown program id.
        if (program == null) {
            throw new ProgramNotFoundException("Program " + programId + " not found!");
        }

        // A missing channel only logs a warning; the program is still cached and returned without
        // a channel.
        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(program.getChannelId());

            if (channel != null) {
                program.setChannel(channel);
            }
        } catch (ChannelNotFoundException ex) {
            Logger.warn(TAG, "Could not get channel with id " + program.getChannelId() + " for program with id: " + programId);
        }

        Log.d(TAG, "requestProgramFromMW: CACHING: " + programId + " for " + cacheTime);
        // Cached under the requested id with the response's max age, so loadProgram finds it on
        // the next call.
        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.EPG_PROGRAMS, programId, program, cacheTime);
        // PROGRAM_REFRESHED fires only for data that was not served from a cache, so listeners are
        // not told about unchanged entries.
        if (!response.isCached()) {
            Log.d(TAG, "requestProgramFromMW: NETWORK HIT: " + programId);
            EventBus.getInstance().dispatch(ManagerEvent.PROGRAM_REFRESHED, new ProgramRefreshedEvent(program.getProgramId()));
        } else {
            Log.d(TAG, "requestProgramFromMW: NETWORK CACHE HIT " + programId);
        }
        return program;
    }

    /**
     * Retrieves the next or previous program in the series of programs that start with (or contain) input date
     *
     * @param date      Date to be used as a base
     * @param channelId Channel to be searched
     * @param programs  Programs to search in
     * @param next      Should the next or previous program from the input date be retrieved
     * @param withFill  Whether the adjacent day has already been searched
     * @return Next/previous program related to date
     */
    private Program findAdjacentProgram(Date date, String channelId, List<Program> programs, boolean next, boolean withFill) throws ProgramNotFoundException, ProgramDateLimitReachedException, RestApiException, NoUserLoggedInException {
        // Searches one day's list, falls back to the adjacent day once, then checks that the
        // result stays within maxDaysOffset days of now.
        Program result = null;

        if (programs != null && !programs.isEmpty()) {
            // Works on a copy so reversing for a backward search leaves the caller's list order
            // intact.
            List<Program> workingList = new ArrayList<>(programs);

            if (!next) {
                // Reverse so that we iterate from the end:
                Collections.reverse(workingList);
            }

            for (Program program : workingList) {
                // Strict comparisons skip a program that starts exactly at the base date, which is
                // why passing a program's own start yields its neighbour.
                if (next && program.getStartDate().after(date)) {
                    result = program;
                    break;
                } else if (!next && program.getStartDate().before(date)) {
                    // Program that is previous and before the date
                    result = program;
                    break;
                }
            }
        }

        // With no match and withFill already true, the search has covered the adjacent day and
        // stops.
        if (result == null) {
            if (withFill) {
                throw new ProgramNotFoundException(((next) ? "Next" : "Previous") + " program not found!");
            } else {
                // One day forward or back from the base date; the base date itself stays unchanged
                // for the second search.
                Date nearestDate = DateUtils3.add(date, Calendar.DATE, next ? 1 : -1);
                List<Program> nextDayPrograms = getProgramsForChannel(channelId, nearestDate);

                // The recursive call passes withFill true, so there is at most one extra day load
                // per search.
                return findAdjacentProgram(date, channelId, nextDayPrograms, next, true);
            }
        } else {
            Date now = DateUtils3.now();

            // Compares whole days between now and the result's day; with maxDaysOffset 7 a
            // neighbour eight days away throws ProgramDateLimitReachedException.
            Date resultDate = DateUtils3.startOfDay(result.getStartDate());
            long difference = Math.abs(DateUtils3.daysBetween(now, resultDate));
            if (difference > this.maxDaysOffset) {
                String msg = "Input date " + result.getStartDate() + " is out of bounds";
                throw new ProgramDateLimitReachedException(msg);
            }
        }
        return result;
    }

    @Override
    public synchronized Map<String, List<Program>> getProgramsGroupedByChannel(Date date) throws NoUserLoggedInException, RestApiException, ProgramDateLimitReachedException {
        // Normalised to the start of the day so the range check counts whole days from today.
        Date dateOffset = DateUtils3.startOfDay(date);

        Date today = DateUtils3.today();
        final long difference = Math.abs(DateUtils3.daysBetween(today, dateOffset));

        // With maxDaysOffset 7, any date up to seven days before or after today passes and the
        // eighth day throws.
        if (difference > this.maxDaysOffset) {
            throw new ProgramDateLimitReachedException(String.format("Input date %s is out of bounds", date));
        }

        // Without DVB the middleware map is returned directly; with DVB a new map is built from
        // both sources.
        if (!GenericDvbManager.isDvbSupported()) {
            return loadMiddlewarePrograms(date);
        } else {
            Map<String, List<Program>> programs = new HashMap<>();
            // Middleware lists go in first so that putAll with the DVB map below replaces them for
            // any channel id both sources have.
            programs.putAll(loadMiddlewarePrograms(date));
            if (GenericDvbManager.isDvbSupported()) {
                // The middleware map is passed so loadDvbPrograms can choose which channels to ask
                // DVB for.
                Map<String, List<Program>> dvbPrograms = loadDvbPrograms(date, programs);
                programs.putAll(dvbPrograms);
            }
            return programs;
        }
    }

    @Override
    public synchronized Map<String, List<Program>> getProgramsForDates(Date[] dates, List<String> channelIds) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException {
        // Collects every requested date into one map per channel, with lists concatenated in the
        // order the dates are given.
        Map<String, List<Program>> programs = new HashMap<>();

        for (Date date : dates) {
            Map<String, List<Program>> programsByChannel = getProgramsGroupedByChannel(date);
            // Adds a whole-day placeholder for each requested channel missing from that date's
            // data.
            programsByChannel = fillMissingChannels(programsByChannel, channelIds, date);
            // The merged map only keeps channels present in the latest date's map;
            // fillMissingChannels makes sure every requested channel is among them.
            programs = mergeProgramMaps(programs, programsByChannel);
        }

        return programs;
    }

    /**
     * Merges two mappings of programs
     *
     * @param programsBase        Mapping with pre-existing programs
     * @param programsByChannel Map to merge with
     * @return Merged map
     */
    private Map<String, List<Program>> mergeProgramMaps(Map<String, List<Program>> programsBase, Map<String, List<Program>> programsByChannel) {
        // Builds a new map; channels found only in programsBase are not copied over.
        Map<String, List<Program>> result = new HashMap<>();

        // For each channel the base list comes first, then the new one; a null on either side
        // counts as empty.
        for (String channelId : programsByChannel.keySet()) {
            List<Program> basePrograms = programsBase.get(channelId);
            List<Program> channelPrograms = programsByChannel.get(channelId);
            List<Program> allPrograms = new ArrayList<>();
            allPrograms.addAll((basePrograms != null) ? basePrograms : new ArrayList<Program>());
            allPrograms.addAll((channelPrograms != null) ? channelPrograms : new ArrayList<Program>());

            result.put(channelId, allPrograms);
        }

        return result;
    }

    private Map<String, List<Program>> loadDvbPrograms(Date date, Map<String, List<Program>> middlewarePrograms) throws RestApiException, NoUserLoggedInException {

        CacheApi cacheManager = CacheManagerImpl.getInstance();
        // The DVB cache is keyed by day and month only, and a hit skips the DVB query entirely.
        Map<String, List<Program>> programsCached = getCachedDvbEpg(cacheManager, date);
        if (programsCached != null) {
            return programsCached;
        }

        Map<String, List<Program>> programsGroupedByChannel = new HashMap<>();
        List<String> channels = new LinkedList<>();
        // A channel is asked for when its middleware list has more than one entry or its single
        // entry has a non-empty title; each list is expected to hold at least one program, since
        // get(0) is read.
        for (Map.Entry<String, List<Program>> entry : middlewarePrograms.entrySet()) {
            if (entry.getValue().size() > 1 || !entry.getValue().get(0).getTitle().isEmpty()) {
                channels.add(entry.getKey());
            }
        }

        int daysForward = this.maxDaysOffset;
        int daysBack = this.maxDaysOffset;
        // Expiry for DVB placeholders covers the whole allowed window; with maxDaysOffset 7 it is
        // (7 + 7 + 1) * 86400 = 1296000 seconds.
        int totalSeconds = (daysForward + daysBack + 1) * 24 * 60 * 60;
        Logger.debug(TAG, "Get programs from DVB");
        // DVB returns programs for the chosen channels and the given date, then they are sorted by
        // start below.
        List<Program> programs = GenericDvbManager.getInstance().getEpgPrograms(date, channels);
        Logger.info(TAG, String.format("Filling DVB channels with DVB epg, got %d programs", programs.size()));
        Program previousProgram = null;
        // Sorting by start date across all channels lets each channel's list be built in time
        // order in the loop.
        Collections.sort(programs, new Comparator<Program>() {
            private int compareByStartDate(Program program1, Program program2) {
                return program1.getStartDate().compareTo(program2.getStartDate());
            }

            @Override
            public int compare(Program program1, Program program2) {
                return compareByStartDate(program1, program2);
            }
        });

        // Each program is attached to its channel, placed in its channel's list with any gap
        // filled first, and cached by id.
        for (Program program : programs) {

            if (previousProgram == null) {
                previousProgram = program;
            }

            try {
                UserChannel channel = ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
                program.setChannel(channel);

                // Existing channel: the gap is measured against that channel's last entry, which
                // may itself be a placeholder.
                if (programsGroupedByChannel.containsKey(channel.getChannelId())) {
                    List<Program> channelPrograms = programsGroupedByChannel.get(program.getChannelId());

                    Program lastChannelProgram = channelPrograms.get(channelPrograms.size() - 1);
                    // A placeholder is inserted whenever this start differs from the end of the
                    // channel's last program.
                    if (!program.getStartDate().equals(lastChannelProgram.getEndDate())) {
                        // A program from 10:30 after one ending at 10:00 gets a 10:00 to 10:30
                        // placeholder before it.
                        Program noProgramPlaceholder = createEmptyProgram(program.getChannelId(), lastChannelProgram.getEndMillis(), program.getStartMillis());

                        channelPrograms.add(noProgramPlaceholder);
                        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.EPG_PROGRAMS, noProgramPlaceholder.getProgramId(), noProgramPlaceholder, totalSeconds);
                    }

                    channelPrograms.add(program);
                    programsGroupedByChannel.put(program.getChannelId(), channelPrograms);

                } else {
                    List<Program> programList = new ArrayList<>();

                    org.joda.time.DateTime startDate = new org.joda.time.DateTime(program.getStartDate());

                    // First program of a channel: if it starts after midnight, a placeholder from
                    // the start of that day up to the program's start is put first.
                    if (startDate.withTimeAtStartOfDay().isBefore(startDate)) {
                        // may be gap between
                        long start = startDate.withTimeAtStartOfDay().getMillis();
                        Program noProgramPlaceholder = createEmptyProgram(program.getChannelId(), start, program.getStartMillis());
                        programList.add(noProgramPlaceholder);
                        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.EPG_PROGRAMS, noProgramPlaceholder.getProgramId(), noProgramPlaceholder, totalSeconds);
                    }

                    programList.add(program);
                    programsGroupedByChannel.put(program.getChannelId(), programList);

                }
                // Real DVB programs are cached without an expiry, unlike the placeholders around
                // them.
                CacheManagerImpl.getInstance().put(CacheKey.EPG_PROGRAMS, program.getProgramId(), program);
            } catch (ChannelNotFoundException e) {
                Logger.info(TAG, String.format("Channel with id %s does not exist", program.getChannelId()));
            }

            previousProgram = program;
        }
        // Stored without an expiry under the day-and-month key, so later calls for the same day
        // reuse it.
        cacheManager.put(CacheKey.DVB_EPG, DateUtils2.format("ddMM", date), programsGroupedByChannel);
        return programsGroupedByChannel;
    }


    /**
     * Fetches one day of middleware EPG, groups it by channel and pads each channel's timeline
     * with placeholders from the start of the day to its end.
     */
    private Map<String, List<Program>> loadMiddlewarePrograms(Date date) throws RestApiException, NoUserLoggedInException {

        CacheApi cacheManager = CacheManagerImpl.getInstance();
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        // End of the requested day in millis, the upper limit for trailing placeholders.
        long endDate = DateUtils3.endOfDayMillis(date.getTime());

        // Cache hit returns before any request, and the cacheTime field keeps its previous value.
        Map<String, List<Program>> programs = getCachedMwEpg(cacheManager, date);
        if (programs != null) {
            return programs;
        }

        Logger.debug(TAG, "Fetch MW_EPG from MW");
        programs = new HashMap<>();

        Date startDate = DateUtils3.startOfDay(date);

        EpgRequest request = new EpgRequest();
        LinkedHashMap<String, String> params = buildEpgParams(date);
        String url = buildEpgUrl(profile, params);
        // All pages are requested with the parameters already encoded into the URL, so no separate
        // parameter object is passed.
        RestResponse<List<Program>> restResponse = OkHttpRestApi.getInstance().getAllPages(request, EpgRequest.class, url, null, true);
        List<Program> programsList = restResponse.getData();
        // Updates the shared field so placeholders made here and later in fillMissingChannels
        // expire with this response.
        cacheTime = restResponse.getMaxAge();

        if (programsList != null && !programsList.isEmpty()) {
            // Starting with the first element makes the first iteration compare a program with
            // itself, so no gap or channel change is seen there.
            Program previousProgram = programsList.get(0);

            for (Program program : programsList) {

                // The gap is measured against the previous item of the whole list, so it matches
                // the channel's own last entry only while the response keeps each channel's
                // programs together and in start order.
                if (programs.containsKey(program.getChannelId())) {
                    List<Program> channelPrograms = programs.get(program.getChannelId());

                    // Any mismatch between the previous end and this start is filled with one
                    // placeholder.
                    if (program.getStartMillis() != previousProgram.getEndMillis()) {

                        // Create an empty placeholder for a gap between last program and next one.
                        ArrayList<Program> gapProgramPlaceholders = new ArrayList<>(Collections.singletonList(createEmptyProgram(program.getChannelId(), previousProgram.getEndMillis(), program.getStartMillis())));

                        channelPrograms.addAll(gapProgramPlaceholders);
                        cachePrograms(gapProgramPlaceholders, CacheKey.EPG_PROGRAMS, cacheTime);
                    }

                    // For example, channel A programs 06:00 to 07:00 and 07:30 to 08:00 produce a
                    // 07:00 to 07:30 placeholder between them.
                    channelPrograms.add(program);
                } else {
                    List<Program> channelPrograms = new ArrayList<>();

                    // A channel's first program starting after midnight gets a placeholder from
                    // the start of the day; one starting at 06:00 gets 00:00 to 06:00.
                    if (program.getStartMillis() > startDate.getTime()) {
                        ArrayList<Program> noProgramPlaceholders = new ArrayList<>(Collections.singletonList(createEmptyProgram(program.getChannelId(), startDate.getTime(), program.getStartMillis())));
                        channelPrograms.addAll(noProgramPlaceholders);
                        cachePrograms(noProgramPlaceholders, CacheKey.EPG_PROGRAMS, cacheTime);
                    }

                    channelPrograms.add(program);
                    programs.put(program.getChannelId(), channelPrograms);

                    // The channel has changed: fill the end of the previous channel's timeline.
                    if (program.getChannelId().compareTo(previousProgram.getChannelId()) != 0) {

                        // When the list moves to a new channel, the previous channel's last
                        // program is padded up to the end of the day if it ended earlier.
                        if (previousProgram.getEndMillis() < endDate) {
                            ArrayList<Program> noProgramPlaceholders = new ArrayList<>(Collections.singletonList(createEmptyProgram(previousProgram.getChannelId(), previousProgram.getEndMillis(), endDate)));
                            programs.get(previousProgram.getChannelId()).addAll(noProgramPlaceholders);
                            cachePrograms(noProgramPlaceholders, CacheKey.EPG_PROGRAMS, cacheTime);
                        }
                    }
                }

                // Every real program is cached by id with the response's max age, so later
                // getProgram calls can hit the cache.
                cacheManager.putWithExpiry(CacheKey.EPG_PROGRAMS, program.getProgramId(), program, cacheTime);
                previousProgram = program;
            }

            // The loop pads only when the channel changes, so the final channel's tail is handled
            // here.
            Program lastProgram = programsList.get(programsList.size() - 1);

            // Fill the end of the last channel timeline
            if (lastProgram.getEndMillis() < endDate) {
                // A last program ending at 23:00 gets a placeholder from 23:00 to the end of the
                // day.
                ArrayList<Program> noProgramPlaceholders = new ArrayList<>(Collections.singletonList(createEmptyProgram(lastProgram.getChannelId(), lastProgram.getEndMillis(), endDate)));
                programs.get(lastProgram.getChannelId()).addAll(noProgramPlaceholders);
                cachePrograms(noProgramPlaceholders, CacheKey.EPG_PROGRAMS, cacheTime);
            }
        }
        // An empty or missing response still stores an empty map, so the next call for that day
        // and month returns it from the cache.
        cacheManager.putWithExpiry(CacheKey.MW_EPG, DateUtils2.format("ddMM", date), programs, cacheTime);
        return programs;
    }

    /**
     * The key holds day and month as two digits each; the year is not part of it.
     */
    private static Map<String, List<Program>> getCachedMwEpg(CacheApi cacheManager, Date date) {
        //noinspection unchecked
        return cacheManager.get(CacheKey.MW_EPG, DateUtils2.format("ddMM", date), Map.class);
    }

    /**
     * Same day-and-month key format as the middleware cache, but under the DVB_EPG group.
     */
    private static Map<String, List<Program>> getCachedDvbEpg(CacheApi cacheManager, Date date) {
        //noinspection unchecked
        return cacheManager.get(CacheKey.DVB_EPG, DateUtils2.format("ddMM", date), Map.class);
    }

    /**
     * Creates parameter map for epg request.
     *
     * @param date Date of query
     * @return parameter map
     */
    private static LinkedHashMap<String, String> buildEpgParams(Date date) {
        // Insertion order is kept so buildEpgUrl writes the parameters in this order.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("date", DateUtils2.format("yyyy-MM-dd", date));
        // A very large page size asks for the whole day in one page.
        params.put("page_size", "100000");
        params.put("language", LocalizationManager.getInstance().getShortLanguage());
        TimeZone timeZone = TimeZone.getDefault();
        // Starts from the zone's standard offset in millis and adds daylight saving on top when it
        // applies to the requested date.
        int offset = timeZone.getRawOffset();
        // Daylight saving is judged for the requested date, and it always adds exactly one hour
        // (3600000 ms).
        if (timeZone.inDaylightTime(date)) {
            offset += 3600000;
        }
        // 7200000 ms gives "+0200"; -12600000 ms gives hours -3, minutes -210 % 60 = -30, written
        // as "-0330" after taking absolute values.
        String formattedOffset = String.format(locale, "%s%02d%02d", offset >= 0 ? "+" : "-", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
        params.put("time_zone", formattedOffset);
        params.put("page", "1");

        return params;
    }

    /**
     * Builds a placeholder program covering the given span, with a translated no-program title and
     * the NO_PROGRAM source.
     */
    private Program createEmptyProgram(String channelId, long startMillis, long endMillis) {
        Logger.debug(TAG, String.format("Creating empty MW_EPG program for channel %s of startTime %s and end %s", channelId, new Date(startMillis), new Date(endMillis)));
        // A random UUID gives each placeholder its own key in the EPG_PROGRAMS cache, so
        // placeholders never overwrite one another.
        Program program = new Program(
                UUID.randomUUID().toString(),
                true,
                startMillis,
                endMillis,
                LocalizationManager.getInstance().translate(TranslationKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()),
                channelId,
                0,
                false,
                "",
                ContentSource.NO_PROGRAM);
        // Any failure while attaching the channel is only logged; the placeholder is returned
        // without a channel.
        try {
            UserChannel channel = ChannelManagerImpl.getInstance().getChannel(channelId);
            program.setChannel(channel);
        } catch (Exception e) {
            Logger.warn(TAG, "Can't find channel with id: " + channelId);
        }
        return program;
    }

    /**
     * Fills up programsByChannel with empty programs
     *
     * @param programsByChannel Pre-filled map of programs where the missing channels will be filled with placeholder programs
     * @param channelIds        Channels that need to be included
     * @param date              Date of program listing
     * @return Updated map
     */
    private Map<String, List<Program>> fillMissingChannels(Map<String, List<Program>> programsByChannel, List<String> channelIds, Date date) {
        // The placeholder spans from the start to the end of the given date's day.
        long startDate = DateUtils3.startOfDayMillis(date.getTime());
        long endDate = DateUtils3.endOfDayMillis(date.getTime());

        for (String channelId : channelIds) {
            // Channels already in the map keep their lists; only absent ids get a placeholder, and
            // the passed map itself is changed and returned.
            if (!programsByChannel.containsKey(channelId)) {
                ArrayList<Program> missingProgramPlaceholders = new ArrayList<>(Collections.singletonList(createEmptyProgram(channelId, startDate, endDate)));
                programsByChannel.put(channelId, missingProgramPlaceholders);
                // Uses the cacheTime field, which holds the most recent middleware max age or 110
                // when none has been read yet.
                cachePrograms(missingProgramPlaceholders, CacheKey.EPG_PROGRAMS, cacheTime);
            }
        }

        return programsByChannel;
    }

    /**
     * Stores each program under its own id with the given expiry in seconds.
     */
    private void cachePrograms(ArrayList<Program> placeholders, CacheKey cacheKey, int cacheTime) {
        for (Program program : placeholders) {
            CacheManagerImpl.getInstance().putWithExpiry(cacheKey, program.getProgramId(), program, cacheTime);
        }
    }

    /**
     * Joins the middleware address and EPG list path, fills in the region id, then appends the
     * parameters as a query string.
     */
    private String buildEpgUrl(UserProfile user, LinkedHashMap<String, String> params) {
        String postfix;
        String key;
        String val;
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.EPG_LIST_URL", String.class);

        // Replaces every {regionId} in the path with the profile's region id.
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));

        boolean isFirst = true;
        // The first appended parameter gets "?" and the rest "&", giving for example
        // "?date=...&page_size=100000&language=...&time_zone=%2B0200&page=1".
        for (String _key : params.keySet()) {
            if (_key != null) {
                String _val = params.get(_key);
                if (_val != null) {
                    if (isFirst) {
                        postfix = "?";
                        isFirst = false;
                    } else {
                        postfix = "&";
                    }
                    url += postfix;
                    try {
                        key = _key;
                        // Only values are URL-encoded as UTF-8, which turns "+" into "%2B"; keys
                        // are appended as they are.
                        val = URLEncoder.encode(_val, "UTF-8");
                        url += key + "=" + val;

                    } catch (UnsupportedEncodingException ex) {
                        Logger.error(TAG, ex);
                    }
                } else {
                    Logger.warn("wont add param " + _key + " to request since value is null");
                }
            } else {
                Logger.warn("wont add param to request since key is null");
            }
        }

        return url;
    }

    /**
     * Fills {regionId} and {programId} in the configured program-details path.
     */
    private String buildProgramDetailsUrl(UserProfile user, String programId) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.PROGRAM_DETAILS_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{programId}", programId);

        return url;
    }

    /**
     * Fills {regionId} and {userId}, the latter with the profile id, in the recommendations path.
     */
    private String buildRecommendationsUrl(UserProfile user) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.RECOMENDATIONS_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));

        return url;
    }

    /**
     * Same placeholders as the recommendations URL, applied to the configured reminders path.
     */
    private String buildRemindersUrl(UserProfile user) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.REMINDERS_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));

        return url;
    }

    /**
     * Adds the {programId} placeholder to the reminder path; setReminder posts to it and
     * removeReminder deletes from it.
     */
    private String buildReminderProgramUrl(UserProfile user, String programId) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.REMINDERS_PROGRAM_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));
        url = url.replace("{programId}", programId);

        return url;
    }

    /**
     * Retrieves list of recommendations.
     *
     * @return list of recommendations
     * @throws NoUserLoggedInException
     * @throws RestApiException
     */
    private RestResponse<List<Program>> fetchRecommendations() throws NoUserLoggedInException, RestApiException {
        // Sends the current short language code and reads every page of results.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        RequestParams params = new RequestParams();
        params.put("language", LocalizationManager.getInstance().getShortLanguage());
        EpgRequest request = new EpgRequest();
        return OkHttpRestApi.getInstance().getAllPages(request, EpgRequest.class, buildRecommendationsUrl(profile), params, false);
    }

    /**
     * Retrieves user reminders.
     *
     * @return user reminders
     */
    private List<Reminder> loadReminders() throws NoUserLoggedInException, RestApiException {
        List<Reminder> reminders;
        UserProfile profile = UserManager.getInstance().getLoggedInUser();

        // The cache key is the profile id, the same key setReminder and removeReminder write to.
        List cached = CacheManagerImpl.getInstance().get(CacheKey.REMINDERS_LIST, String.valueOf(profile.getProfileId()), List.class);
        if (cached != null) {
            reminders = (List<Reminder>) cached;
        } else {
            RestResponse<List<Reminder>> response = fetchReminders();
            // Stored with the response's max age, unlike the writes in setReminder and
            // removeReminder, which have no expiry.
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.REMINDERS_LIST, String.valueOf(profile.getProfileId()), response.getData(), response.getMaxAge());
            reminders = response.getData();
        }

        return reminders;
    }

    /**
     * Retrieves all reminders from MW.
     *
     * @return List of reminders.
     */
    private RestResponse<List<Reminder>> fetchReminders() throws NoUserLoggedInException, RestApiException {
        // The request goes to the reminders URL built from the logged-in profile.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        RequestParams params = new RequestParams();
        params.put("language", LocalizationManager.getInstance().getShortLanguage());
        return OkHttpRestApi.getInstance().getList(RemindersRequest.class, buildRemindersUrl(profile), null);
    }

    /**
     * Retrieves program details.
     *
     * @return Program details object
     */
    private RestResponse<Program> fetchProgram(String programId) throws NoUserLoggedInException, RestApiException {
        // Requests one program by id with the current short language code.
        UserProfile profile = UserManager.getInstance().getLoggedInUser();
        RequestParams params = new RequestParams();
        params.put("language", LocalizationManager.getInstance().getShortLanguage());
        return OkHttpRestApi.getInstance().getObject(Program.class, buildProgramDetailsUrl(profile, programId), params);
    }

}
