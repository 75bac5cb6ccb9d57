package tv.fenlebex.library.helpers;

import tv.fenlebex.library.managers.events.ManagerEvent;

/**
 * Told of parental lock and unlock events (ManagerEvent.PARENTAL_LOCKED / PARENTAL_UNLOCKED).
 */
public interface ParentalEventHandler {

    void onParentalEvent(ManagerEvent eventType);
}
