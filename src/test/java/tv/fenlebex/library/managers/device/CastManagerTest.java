package tv.fenlebex.library.managers.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import tv.fenlebex.library.managers.AwaitedEvents;
import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.CommandInvokedEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.messaging.model.CommandType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fling: a channel flung to a set-top box goes through the middleware's stb/invoke and reaches the
 * box as a pushed live-channel-change command (here the box is this one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CastManagerTest {

    @Test
    public void flingsChannelToSetTopBox() throws Exception {
        LoggedInApp.get();
        AwaitedEvents commands = new AwaitedEvents(ManagerEvent.COMMAND_INVOKE);
        CastDevice2 box = DeviceManagerImpl.getInstance().getCurrentDevice();

        Event event = null;
        // the push stream may still be opening: the fling is repeated until its command arrives
        for (int i = 0; i < 20 && event == null; i++) {
            assertTrue(CastManager.getInstance().flingContent(new ContentRequest("103", MediaType2.CHANNEL), null, box, null));
            event = commands.next(1);
        }
        CommandInvokedEvent command = (CommandInvokedEvent) event;
        assertEquals(CommandType.LIVE_CHANNEL_CHANGE, command.getCommand().getType());
        assertEquals(Arrays.asList("103", "true"), command.getCommand().getArguments());
    }
}
