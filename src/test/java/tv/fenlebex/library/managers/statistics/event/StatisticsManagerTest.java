/*
 * Records 25 watched advertisements after login and checks that the middleware receives no
 * statistics, because the USERSTATISTICS licence is refused. The recorder waits for
 * ADVERTISEMENT_WATCHED, showing the recording went through, before the count is read.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.advertising.impl.AdvertisementManager;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StatisticsManagerTest {

    private Core.Session session;

    @After
    public void logout() throws Exception {
        session.close();
    }

    /** The stand-in refuses the USERSTATISTICS licence: a full batch of watched ads is never posted. */
    @Test
    public void nothingIsPostedWhileTheStatisticsLicenceIsRefused() throws Exception {
        session = Core.login();
        final List<Long> watched = new ArrayList<>();
        // Ids 1 to 25 make the list of watched advertisements.
        for (long id = 1; id <= 25; id++) {
            watched.add(id);
        }
        Core.Recorder recorder = new Core.Recorder();
        EventBus.getInstance().register(recorder, ManagerEvent.ADVERTISEMENT_WATCHED);
        // Recording runs through Core.background, away from the test thread; the lambda returns
        // null because a value is required.
        Core.background(() -> {
            AdvertisementManager.getInstance().recordAdvertisementWatched(watched);
            return null;
        });
        Core.waitFor(() -> recorder.events.contains(ManagerEvent.ADVERTISEMENT_WATCHED));
        // The extra 500 ms gives any post time to reach the middleware before the count is read as
        // zero.
        Thread.sleep(500);

        assertEquals(0, session.middleware.statisticsReceived());
    }
}
