package tv.fenlebex.library.managers.advertising.impl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.advertising.api.AdvertisementApi;
import tv.fenlebex.library.managers.advertising.api.ads.Advertisement;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdvertisementManagerTest {

    private Core.Session session;

    /**
     * Closing the session logs out, empties the caches, restores the middleware address and stops
     * the server, so tests don't see each other's state.
     */
    @After
    public void logout() throws Exception {
        session.close();
    }


    @Test
    public void blocksForATagAreFilledWithAdsAndWatchedAdsAreRecorded() throws Exception {
        session = Core.login();
        AdvertisementApi ads = AdvertisementManager.getInstance();

        assertTrue(Core.background(() -> ads.getBlocksByTag("pre-roll")).containsKey(1L));
        List<Advertisement> fixed = Core.background(() -> ads.getAdvertisementsForBlock(2));
        assertEquals(1, fixed.size());
        assertEquals(Long.valueOf(12), fixed.get(0).getId());
        assertFalse(Core.background(() -> ads.getAdvertisementsForBlock(1)).isEmpty());

        Core.Recorder statistics = new Core.Recorder();
        // Registered before the recording, so an event dispatched during it is not missed.
        EventBus.getInstance().register(statistics, ManagerEvent.ADVERTISEMENT_WATCHED);
        Core.background(() -> {
            ads.recordAdvertisementWatched(Collections.singletonList(12L));
            return null;
        });
        // The event may come after the worker task ends; waitFor keeps the main looper running
        // until the recorder has it.
        Core.waitFor(() -> statistics.events.contains(ManagerEvent.ADVERTISEMENT_WATCHED));
        assertFalse(ads.isAdvertisingEnabled());
    }

    @Test
    public void watchingAnAdWithoutACountIsStillRecorded() throws Exception {
        session = Core.login();
        AdvertisementApi ads = AdvertisementManager.getInstance();
        // Loads block 1's ads, as the first test does, before recording.
        assertFalse(Core.background(() -> ads.getAdvertisementsForBlock(1)).isEmpty());

        Core.Recorder statistics = new Core.Recorder();
        EventBus.getInstance().register(statistics, ManagerEvent.ADVERTISEMENT_WATCHED);
        // 99 is not among the server's ads, so it has no view count
        Core.background(() -> {
            // The unknown 99 comes first; the event still arriving shows an id without a count
            // does not stop the recording.
            ads.recordAdvertisementWatched(Arrays.asList(99L, 12L));
            return null;
        });
        Core.waitFor(() -> statistics.events.contains(ManagerEvent.ADVERTISEMENT_WATCHED));
    }
}
