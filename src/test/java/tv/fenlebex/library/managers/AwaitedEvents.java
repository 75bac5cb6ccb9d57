/*
 * Collects the payloads of the chosen event types from the app's event bus, so a test can wait for
 * the next one with a timeout; it registers itself on construction.
 */
package tv.fenlebex.library.managers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;

/** Events of the app's event bus, as a test waits for them. */
public final class AwaitedEvents implements EventListener {

    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    public AwaitedEvents(ManagerEvent... types) {
        EventBus.getInstance().register(this, false, types);
    }

    @Override
    public void onEventReceived(ManagerEvent type, Event data) {
        // Only the payload is kept; the queue is thread-safe, so delivery may come from any
        // thread.
        events.add(data);
    }

    public Event next(long seconds) throws InterruptedException {
        // Returns null if nothing arrives within the given seconds.
        return events.poll(seconds, TimeUnit.SECONDS);
    }
}
