package tv.fenlebex.library.managers.events;

/**
 * Event carrying a theme flag that has no getter; it shows only in toString, as true or false.
 */
public class ThemeLoadedEvent extends Event {
	private boolean themeDidChange = false;
	
	public ThemeLoadedEvent(boolean themeDidChange) {
		this.themeDidChange = themeDidChange;
	}
	
	@Override
	public String toString() {
		return String.format("ThemeLoadedEvent [themeDidChange: %b]", themeDidChange);
	}
}
