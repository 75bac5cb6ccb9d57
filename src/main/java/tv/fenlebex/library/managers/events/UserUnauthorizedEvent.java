package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.user.api.profile.UserProfile;

/**
 * Event holding a UserProfile. Its toString formats the profile with %s, so a null profile prints
 * as "null".
 */
public class UserUnauthorizedEvent extends Event {
	private UserProfile user;
	
	public UserProfile getUser() {
		return user;
	}
	
	public UserUnauthorizedEvent(UserProfile user) {
		this.user = user;
	}
	
	@Override
	public String toString() {
		return String.format("UserUnauthorizedEvent [user: %s]", user);
	}
}
