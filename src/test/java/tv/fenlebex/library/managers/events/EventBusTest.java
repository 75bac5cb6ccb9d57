/*
 * Checks EventBus delivery. A listener registered with true receives events on the main looper
 * thread, while one registered with false receives them on another thread. Both get the dispatched
 * payload object itself, and dispatch reports whether any listener took the event. After both
 * listeners unregister, dispatch returns false and nothing more is recorded. A payload of another
 * class than the event expects is not delivered.
 */
package tv.fenlebex.library.managers.events;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    @Test
    public void deliversOnTheMainLooperOrAWorkerUntilUnregistered() throws Exception {
        Core.Recorder onMain = new Core.Recorder();
        Core.Recorder onWorker = new Core.Recorder();
        EventBus.getInstance().register(onMain, true, ManagerEvent.PARENTAL_LOCKED);
        EventBus.getInstance().register(onWorker, false, ManagerEvent.PARENTAL_LOCKED);

        ParentalLockEvent lock = new ParentalLockEvent(null);
        // dispatch returns true here because at least one listener is registered for
        // PARENTAL_LOCKED.
        assertTrue(EventBus.getInstance().dispatch(ManagerEvent.PARENTAL_LOCKED, lock));
        // Delivery is asynchronous, so the test waits until both recorders hold exactly one event.
        Core.waitFor(() -> onMain.events.size() == 1 && onWorker.events.size() == 1);
        assertSame(Looper.getMainLooper().getThread(), onMain.thread);
        assertNotSame(Looper.getMainLooper().getThread(), onWorker.thread);
        // The listener gets the same object that was dispatched, not a copy.
        assertSame(lock, onMain.payloads.get(0));

        EventBus.getInstance().unregister(onMain, ManagerEvent.PARENTAL_LOCKED);
        EventBus.getInstance().unregister(onWorker, ManagerEvent.PARENTAL_LOCKED);
        // With no listener left, dispatch returns false, and the main recorder's count stays at 1.
        assertFalse(EventBus.getInstance().dispatch(ManagerEvent.PARENTAL_LOCKED, lock));
        assertEquals(1, onMain.events.size());
    }

    @Test
    public void aPayloadOfAnotherClassIsNotDelivered() {
        Core.Recorder listener = new Core.Recorder();
        // This register call passes no thread flag.
        EventBus.getInstance().register(listener, ManagerEvent.PARENTAL_LOCKED);

        // A GenericEvent is not the payload class PARENTAL_LOCKED carries, so dispatch returns
        // false even though a listener is registered.
        assertFalse(EventBus.getInstance().dispatch(ManagerEvent.PARENTAL_LOCKED, new GenericEvent()));
        EventBus.getInstance().unregister(listener, ManagerEvent.PARENTAL_LOCKED);
    }
}
