/*
 * Defines the program-guide operations the app calls: listing programs overall, per channel, per
 * date or grouped by channel, looking up single programs and their neighbours, and setting,
 * reading and removing reminders. getInstance is the single entry point and hands back the
 * instance supplied by EpgManagerImpl, so callers depend on this interface rather than on the
 * implementation. Every program and reminder call declares NoUserLoggedInException and
 * RestApiException, so a logged-in user and a working REST layer are preconditions. getDates is
 * the one call declaring neither.
 */
package tv.fenlebex.library.managers.content.api.epg;

import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.impl.EpgManagerImpl;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface EpgManager {
    /**
     * Static interface method, so callers reach the implementation without naming EpgManagerImpl
     * themselves.
     */
    static EpgManager getInstance() {
        return EpgManagerImpl.getInstance();
    }

    List<Program> getPrograms() throws NoUserLoggedInException, RestApiException;

    List<Date> getDates();

    /**
     * Every call taking a Date declares ProgramDateLimitReachedException, as do the lookups that
     * resolve a program relative to a channel, so callers must handle a refused day.
     */
    List<Program> getProgramsForChannel(String channelId, Date date) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException;

    Map<String, List<Program>> getProgramsByChannel(Date date) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException;

    Map<String, List<Program>> getProgramsGroupedByChannel(Date date) throws NoUserLoggedInException, RestApiException, ProgramDateLimitReachedException;

    Program getLatestProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    Map<String, List<Program>> getProgramsForDates(Date[] dates, List<String> channelIds) throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException;

    /**
     * getProgram does not declare ProgramDateLimitReachedException while getProgramById does, so
     * callers cannot swap one for the other without changing their exception handling.
     */
    Program getProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    Program getProgramById(String programId) throws ProgramDateLimitReachedException, RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    /**
     * Note the argument: getNextProgram and getCurrentProgram take a channel id,
     * getPreviousProgram takes a program id.
     */
    Program getNextProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    Program getPreviousProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    Program getCurrentProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    List<Program> getSeriesPrograms(String channelId) throws ProgramNotFoundException, ProgramDateLimitReachedException, NoUserLoggedInException, RestApiException;

    Reminder getReminder(String programId) throws RestApiException, NoUserLoggedInException;

    /**
     * Unlike the other reminder calls, this one takes the reminder offset as an argument and
     * declares ReminderAlreadySetException.
     */
    Reminder setReminder(String programId, long reminderOffset) throws ProgramNotFoundException, ReminderAlreadySetException, NoUserLoggedInException, RestApiException;

    /**
     * Removal takes the whole Program, while getReminder and setReminder take its id.
     */
    void removeReminder(Program program) throws ReminderNotFoundException, NoUserLoggedInException, RestApiException;

    List<Reminder> getReminders() throws NoUserLoggedInException, RestApiException;
}
