package tv.fenlebex.library.managers.event.api;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;

/**
 * Interface of object that can be registered to receive events
 *
 */
public interface EventListener 
{
	/**
	 * Callback that will be received when events occur
	 * @param event Type of event, one of the values of the ManagerEvent enum.
	 * @param data - additional data object, type of data depends on event type
	 */
	void onEventReceived(ManagerEvent event, Event data);
}
