/*
 * Checks EpgManager with a session that starts logged in before each test and stops after it. A
 * day's programmes for channels 101 and 900 are checked for gaps and full-day coverage, and
 * channel 900 is expected to hold only a NO_PROGRAM entry. A future programme is then chosen, from
 * today or else from tomorrow, and a reminder on it is set and removed; after each step the
 * reminders are reloaded. A second test expects a date one day past MAX_DAYS_OFFSET to be refused.
 */
package tv.fenlebex.library.managers.content.impl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.messages.DateUtils3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** EPG of a day, program details and reminders against the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpgManagerImplTest {

    private StandInSession session;

    private EpgManager epg;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        epg = EpgManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void dayOfProgrammesWithoutGapsAndReminders() throws Exception {
        Date today = DateUtils3.today();
        // Channel 101 has programmes; channel 900 has none, so it shows how an empty channel is
        // filled.
        Map<String, List<Program>> day = epg.getProgramsForDates(new Date[]{today}, Arrays.asList("101", "900"));

        List<Program> loopOne = day.get("101");
        for (int i = 1; i < loopOne.size(); i++) {
            // Each programme must start exactly where the one before it ends, so there are no gaps
            // or overlaps.
            assertEquals(loopOne.get(i - 1).getEndMillis(), loopOne.get(i).getStartMillis());
        }
        // The last programme must reach the end of the day or run past it.
        assertTrue(loopOne.get(loopOne.size() - 1).getEndMillis() >= DateUtils3.endOfDayMillis(today.getTime()));
        assertEquals(ContentSource.NO_PROGRAM, day.get("900").get(0).getSource());

        Program next = null;
        // The branch depends on the time of day. If the last programme of the day starts at 23:00
        // and it is now 23:30, getLatestProgram throws, and the first future, real programme of
        // tomorrow is used instead.
        if (loopOne.get(loopOne.size() - 1).getStartMillis() > DateUtils3.currentTimeMillis()) {
            next = epg.getLatestProgram("101");
            assertEquals(next.getTitle(), epg.getProgram(next.getProgramId()).getTitle());
        } else {
            // the day's last programme has begun: none starts later today
            assertThrows(ProgramNotFoundException.class, () -> epg.getLatestProgram("101"));
            for (Program program : epg.getProgramsForChannel("101", DateUtils3.add(today, Calendar.DAY_OF_MONTH, 1))) {
                // The null check keeps the earliest matching programme instead of the last one.
                if (next == null && program.getStartMillis() > DateUtils3.currentTimeMillis() && program.getSource() != ContentSource.NO_PROGRAM) {
                    next = program;
                }
            }
        }

        // The reminder is set with the value 5, then read back through a forced reload so that the
        // server's list is checked rather than local state.
        epg.setReminder(next.getProgramId(), 5);
        assertNotNull(reloadedReminder(next));
        epg.removeReminder(next);
        assertNull(reloadedReminder(next));
    }

    @Test(expected = ProgramDateLimitReachedException.class)
    public void dayBeyondMaxDaysOffsetIsRefused() throws Exception {
        // If MAX_DAYS_OFFSET is 7, the request below asks for the day 8 days ahead, which is one
        // day too many.
        int maxDays = ConfigurationManagerImpl.getInstance().get("epg.client.MAX_DAYS_OFFSET", Integer.class);
        epg.getProgramsGroupedByChannel(DateUtils3.add(DateUtils3.today(), Calendar.DAY_OF_MONTH, maxDays + 1));
    }

    /** The reminder of the program as the server lists it after a reminders change was pushed. */
    private Object reloadedReminder(Program program) throws Exception {
        // Dispatching RESOURCE_CHANGED for REMINDERS makes the manager reload its reminders;
        // settle is called before the reminder is read.
        EventBus.getInstance().dispatch(ManagerEvent.RESOURCE_CHANGED, new ResourceChangedEvent(ResourceType.REMINDERS));
        StandInSession.settle();
        return epg.getReminder(program.getProgramId());
    }
}
