/*
 * Checks recordings with a session that starts logged in before each test and stops after it.
 * Scheduling a programme, an instant recording and a series recording are each expected to fail
 * with LicenseException, while the existing recordings and the quota remain readable. A second
 * test stops an existing recording and expects a RECORDING_DELETED event that carries the
 * recording's id and channel. Helpers pick a future programme and a series programme from the EPG
 * of channel 101.
 */
package tv.fenlebex.library.managers.content.impl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.AwaitedEvents;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingManager;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.license.api.LicenseException;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.messages.DateUtils3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Recordings against the stand-in middleware, whose licence service refuses every licence: each
 * recording kind stops at its licence check (only the recordings seeded as made earlier are there),
 * the quota is read without one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentManagerTest {

    private StandInSession session;

    private RecordingManager recordings;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        recordings = ContentManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void recordingsStopAtTheirLicenceCheck() throws Exception {
        // Both programmes are looked up before any refused call, so a missing programme fails with
        // its own AssertionError rather than inside refused.
        final Program next = upcomingProgram("101");
        final Program series = seriesProgram("101");

        // Each of the three kinds must throw LicenseException. A call that succeeds fails the
        // test, and any other exception ends it.
        refused(() -> recordings.scheduleRecording(RecordingType.PROGRAM, next.getProgramId()));
        refused(() -> recordings.scheduleRecording(RecordingType.INSTANT, "101"));
        refused(() -> recordings.recordProgram(series.getProgramId(), "101"));

        // only the recordings made before the start, all ended, are there
        for (RecordingItem recording : recordings.getRecordings()) {
            // Every listed recording must have ended before now, so none of the refused calls left
            // a new one behind.
            assertTrue(recording.getEnd().before(new Date()));
        }
        // The limit is expected to be 600 * 60 = 36000, and reading it needs no licence.
        assertEquals(600 * 60, recordings.getRecordingQuota().getLimit());
    }

    /** Deleting a recording tells the screens which recording it was and on which channel. */
    @Test
    public void deletedRecordingIsAnnouncedWithItsIdAndChannel() throws Exception {
        // The waiter is created before the stop, so an event dispatched during stopRecording is
        // caught.
        AwaitedEvents deleted = new AwaitedEvents(ManagerEvent.RECORDING_DELETED);
        // The test needs at least one existing recording; with an empty list, get(0) throws.
        RecordingItem made = recordings.getRecordings().get(0);

        // Stopping a recording that has already ended is expected to announce it as deleted rather
        // than stopped.
        recordings.stopRecording(made.getRecordingId());

        // The next awaited event is taken with a limit of 10. It must be a RecordingEvent, or the
        // cast throws.
        RecordingEvent event = (RecordingEvent) deleted.next(10);
        assertEquals(made.getRecordingId(), event.getRecordingId());
        assertEquals(made.getChannelId(), event.getChannelId());
    }

    /** A programme of tomorrow, so that it starts later whatever the time of day. */
    private Program upcomingProgram(String channelId) throws Exception {
        Date tomorrow = DateUtils3.add(DateUtils3.today(), Calendar.DAY_OF_MONTH, 1);
        for (Program program : EpgManager.getInstance().getProgramsForChannel(channelId, tomorrow)) {
            // Entries that have already begun are skipped. So is NO_PROGRAM filler, the source
            // that EpgManagerImplTest finds on a channel without data.
            if (program.getStartMillis() > DateUtils3.currentTimeMillis() && program.getSource() != ContentSource.NO_PROGRAM) {
                return program;
            }
        }
        // Failing with the channel id in the message tells a missing programme apart from a failed
        // licence check.
        throw new AssertionError("no programme tomorrow on " + channelId);
    }

    private Program seriesProgram(String channelId) throws Exception {
        List<Program> day = EpgManager.getInstance().getProgramsForChannel(channelId, DateUtils3.today());
        for (Program program : day) {
            // The first programme of today with series info is taken, whether it has begun or not.
            if (program.getSeriesInfo() != null) {
                return program;
            }
        }
        throw new AssertionError("no series programme on " + channelId);
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so calls into the managers fit in a
     * lambda.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static void refused(Call call) throws Exception {
        try {
            call.run();
            // The AssertionError from fail is not a LicenseException, so it escapes the catch and
            // fails the test.
            fail("refused for want of a licence");
        } catch (LicenseException expected) {
        }
    }
}
