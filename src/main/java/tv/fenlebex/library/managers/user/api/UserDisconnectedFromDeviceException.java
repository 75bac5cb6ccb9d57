/*
 * Checked exception whose message names the profile id of the disconnected user.
 */
package tv.fenlebex.library.managers.user.api;

import tv.fenlebex.library.managers.user.api.profile.UserProfile;

public class UserDisconnectedFromDeviceException extends Exception {

    public UserDisconnectedFromDeviceException(UserProfile user) {
        // A null profile gives the text "User null ..." instead of failing.
        super("User " + (user == null ? null : user.getProfileId()) + " is disconnected from this device");
    }
}
