package tv.fenlebex.library.managers.events;

/**
 * Event with no payload, whose toString returns the full class name.
 */
public class GenericEvent extends Event {

	@Override
	public String toString() {
		return String.format(getClass().getName());
	}
	
}
