/*
 * Declares how listeners subscribe to and unsubscribe from ManagerEvent types, and how events are
 * sent to them. The isMainThread overload chooses where callbacks run, and the one-argument
 * dispatch sends no event data.
 */
package tv.fenlebex.library.managers.event.api;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;

public interface EventManager 
{
	boolean register(EventListener listener, ManagerEvent... types) throws IllegalArgumentException;
	boolean register(EventListener listener, boolean isMainThread,ManagerEvent... types) throws IllegalArgumentException;
	
	boolean dispatch(ManagerEvent type, Event data) throws IllegalArgumentException;
	boolean dispatch(ManagerEvent type) throws IllegalArgumentException;
	
	boolean unregister(EventListener listener, ManagerEvent... types) throws IllegalArgumentException;
}
