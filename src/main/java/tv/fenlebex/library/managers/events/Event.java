package tv.fenlebex.library.managers.events;

/**
 * Base class of event data objects. 
 *
 */

public abstract class Event {
	/**
	 * Every event must supply the text that the bus logs on dispatch.
	 */
	@Override
	public abstract String toString();
}
