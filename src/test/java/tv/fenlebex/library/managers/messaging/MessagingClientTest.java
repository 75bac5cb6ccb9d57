/*
 * Posts push messages for this device through the middleware's postMessage and checks that
 * MessagingClient turns them into bus events. Each test starts from a logged-in app and makes an
 * AwaitedEvents collector before posting. Each test posts up to 20 times because the client may
 * not yet hold the stream when the first post is made. Emergency alerts carry start and end times
 * in epoch seconds, and a static alert set in the future is expected to be held until its start.
 */
package tv.fenlebex.library.managers.messaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.managers.AwaitedEvents;
import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.EasMessageEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.messaging.client.MessagingClient;
import tv.fenlebex.library.managers.messaging.model.MessagingStatus;
import tv.fenlebex.library.managers.messaging.model.message.EasMessageBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push messages: after login the client holds the stream and turns a message into its event; a
 * static emergency alert still to come is dispatched when it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessagingClientTest {

    @Test
    public void resourceChangedMessageBecomesEvent() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        AwaitedEvents changes = new AwaitedEvents(ManagerEvent.RESOURCE_CHANGED);

        Event event = null;
        // the client opens the stream after login: the message is sent again until it arrives
        for (int i = 0; i < 20 && !(event instanceof ResourceChangedEvent); i++) {
            app.middleware.postMessage(DeviceManagerImpl.getInstance().getDeviceUid(),
                    "{\"type\":\"RESOURCE_CHANGED\",\"senderId\":\"middleware\",\"id\":\"m" + i + "\",\"body\":{\"resource\":\"REMINDERS\"}}");
            // Each attempt gets a short wait for the event before the next post; the id differs
            // per attempt, m0, m1 and so on.
            event = changes.next(1);
        }
        assertTrue(event instanceof ResourceChangedEvent);
        // Once a message has come through, the client's status must read STARTED.
        assertEquals(MessagingStatus.STARTED, MessagingClient.getInstance().getStatus());
        // The "REMINDERS" string in the body is expected to map to ResourceType.REMINDERS.
        assertEquals(ResourceType.REMINDERS, ((ResourceChangedEvent) event).getChangedResource());
    }

    @Test
    public void staticAlertIsDispatchedWhenItStarts() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        AwaitedEvents alerts = new AwaitedEvents(ManagerEvent.EAS_MESSAGE);
        Event event = null;
        for (int i = 0; i < 20 && event == null; i++) {
            // Epoch seconds plus 2, so each alert starts two seconds after it is posted.
            long start = System.currentTimeMillis() / 1000 + 2;
            app.middleware.postMessage(DeviceManagerImpl.getInstance().getDeviceUid(),
                    "{\"type\":\"EAS_MESSAGE\",\"senderId\":\"middleware\",\"id\":\"e" + i + "\",\"body\":"
                            + "{\"alertEventType\":\"STATIC\",\"description\":\"Storm warning\",\"alertId\":" + i
                            + ",\"alertStartTime\":" + start + ",\"alertEndTime\":" + (start + 60) + "}}");
            // a static alert still to come is held until its start time
            assertEquals(null, alerts.next(0));
            // A wait of 4 covers the two-second lead, so a held alert can still arrive on this
            // attempt.
            event = alerts.next(4);
        }
        EasMessageBody alert = ((EasMessageEvent) event).getMessage();
        assertEquals("Storm warning", alert.getDescription());
        // The alert runs from start to start + 60 seconds, so once dispatched it must report
        // itself active.
        assertTrue(alert.isActive());
    }

    /** An alert longer than one read of the stream arrives whole. */
    @Test
    public void longAlertArrivesWhole() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        AwaitedEvents alerts = new AwaitedEvents(ManagerEvent.EAS_MESSAGE);
        StringBuilder text = new StringBuilder();
        // Each repetition adds 49 characters, so 123 of them give 6027 characters, the first
        // length at or above 6000. The sentence holds no quote or backslash, so it can go into the
        // JSON unescaped.
        while (text.length() < 6000) {
            text.append("Storm warning for the whole coast, stay indoors. ");
        }
        Event event = null;
        for (int i = 0; i < 20 && event == null; i++) {
            long now = System.currentTimeMillis() / 1000;
            app.middleware.postMessage(DeviceManagerImpl.getInstance().getDeviceUid(),
                    "{\"type\":\"EAS_MESSAGE\",\"senderId\":\"middleware\",\"id\":\"l" + i + "\",\"body\":"
                            + "{\"alertEventType\":\"STATIC\",\"description\":\"" + text + "\",\"alertId\":" + (100 + i)
                            + ",\"alertStartTime\":" + (now - 10) + ",\"alertEndTime\":" + (now + 60) + "}}");
            event = alerts.next(1);
        }
        // The whole description must match, which shows the parts of a long message are joined
        // before parsing.
        assertEquals(text.toString(), ((EasMessageEvent) event).getMessage().getDescription());
    }
}
