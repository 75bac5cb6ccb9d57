/*
 * Checks that GenericDvbManager picks its tuner by device model. With the cable model, DVB is
 * supported and getInstance gives the tuner class named in the assert. That tuner returns no EIT
 * before start and 24 DVB programmes for channel 101 after it, and those programmes also appear in
 * EpgManager's day. Any other model gets the plain GenericDvbManager with no EIT. The static
 * instance is cleared before and after each test, and the model is reset afterwards, so each
 * test's choice stays its own.
 */
package tv.fenlebex.library.managers.dvb.generic;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.playback.PlaybackManager;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.messages.DateUtils3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The DVB tuner chosen by device model (a stand-in tuner class), its scan and its EIT in the EPG. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericDvbManagerTest {

    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        // Clearing the static instance lets getInstance choose again for the model that this test
        // sets.
        StandInSession.forget(GenericDvbManager.class, "instance");
    }

    @After
    public void stop() throws Exception {
        // The default model is restored and initialised, and the instance is cleared again, so
        // later tests do not inherit this test's tuner.
        ShadowBuild.setModel("robolectric");
        GenericDvbManager.initForModel(true);
        StandInSession.forget(GenericDvbManager.class, "instance");
        session.stop();
    }

    @Test
    public void cableTunerOfTheModelScansAndGivesItsEit() throws Exception {
        // The model must be set before initForModel(true), which reads it to decide DVB support
        // and type.
        ShadowBuild.setModel("SH6B7C_SF001");
        GenericDvbManager.initForModel(true);
        assertTrue(GenericDvbManager.isDvbSupported());
        assertEquals(ProtocolStack.DVB_CABLE, GenericDvbManager.getDvbType());

        PlaybackManager tuner = GenericDvbManager.getInstance();
        // The class is compared by name, so no compile-time reference to the tuner class is
        // needed.
        assertEquals("library.sen5.manager.SEN5DVBManager", tuner.getClass().getName());
        List<String> channels = Collections.singletonList("101");
        // Before start the tuner gives no EIT for the day.
        assertTrue(tuner.getEpgPrograms(DateUtils3.today(), channels).isEmpty());

        tuner.start();
        List<Program> eit = tuner.getEpgPrograms(DateUtils3.today(), channels);
        // After start the day holds 24 programmes for channel 101, and the first comes from DVB.
        assertEquals(24, eit.size());
        assertEquals(ContentSource.DVB, eit.get(0).getSource());
    }

    @Test
    public void eitOfTheTunerJoinsTheEpg() throws Exception {
        ShadowBuild.setModel("SH6B7C_SF001");
        GenericDvbManager.initForModel(true);
        // the player's supported stream protocols filter the channel list, as when MainActivity has started the player
        MediaPlayerManager.getInstance();
        // The tuner is started before the EPG is read, so its EIT is there to be merged.
        GenericDvbManager.getInstance().start();

        Map<String, List<Program>> day = EpgManager.getInstance().getProgramsGroupedByChannel(DateUtils3.today());
        // The first programme of channel 101 comes from DVB, which shows that the tuner's EIT
        // reached the EPG.
        assertEquals(ContentSource.DVB, day.get("101").get(0).getSource());
    }

    @Test
    public void otherModelGetsTheGenericManagerWithoutTuner() {
        // A model without a tuner falls back to the base class, which gives an empty EIT.
        ShadowBuild.setModel("Some Phone");
        GenericDvbManager.initForModel(true);
        assertFalse(GenericDvbManager.isDvbSupported());
        PlaybackManager manager = GenericDvbManager.getInstance();
        assertEquals(GenericDvbManager.class, manager.getClass());
        assertTrue(manager.getEpgPrograms(DateUtils3.today(), Collections.singletonList("101")).isEmpty());
    }
}
