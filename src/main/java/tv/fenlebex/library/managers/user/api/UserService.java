/*
 * Declares the account and profile operations of the client: pin login and device connection,
 * choosing the active profile, pin checks, sub-user management and permissions, auto-login
 * settings, logout and avatars. It extends ConfigurationApi, so an implementation serves that
 * interface too. Many methods declare NoUserLoggedInException and need a logged-in user first,
 * while others, such as getCurrentProfile, getProfiles, logout and clearSession, declare no
 * checked exception.
 */
package tv.fenlebex.library.managers.user.api;

import android.util.Pair;

import java.util.List;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.profile.Avatar;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

public interface UserService extends ConfigurationApi {

    /**
     * Returns the profile signed in by the pin. Each failure case, such as a reached device limit,
     * geo blocking or a device tied to another subscriber, has its own exception type.
     */
    UserProfile loginWithPin(String pin) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException;

    /**
     * Authenticates the given user with a pin.
     *
     * @param pin         pin to authenticate the user
     * @param userProfile User profile to use authentication with
     */
    void connectDeviceToProfile(String pin, UserProfile userProfile) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException;

    void setActiveProfile(UserProfile profile) throws RestApiException, NoUserLoggedInException;

    UserProfile getLoggedInUser() throws NoUserLoggedInException;

    void setAutoLogin(boolean autoLogin) throws NoUserLoggedInException;

    /**
     * The Pair holds the profile first and a token string second.
     */
    Pair<UserProfile, String> getProfileAndToken(String name) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void requestPin(String pin, PinType pinType) throws RestApiException, NoUserLoggedInException;

    /**
     * Declares plain Exception, so callers must catch it broadly; verifyPin declares the same but
     * takes no user id.
     */
    boolean verifyPinForSubUser(long subUserId, String pin, PinType type) throws Exception;

    boolean verifyPin(String pin, PinType type) throws Exception;

    boolean isAutoLoginEnabledFor(UserProfile profile);

    UserProfile getCurrentProfile();

    UserProfile getSubUser(long userId) throws RestApiException, NoUserLoggedInException;

    List<String> getSubUserPermissions(long userId) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void setSubUserPermissions(long subuserId, List<String> permissions) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void setSubUserActive(long userId, boolean fetchProfiles);

    void updateProfile(UserProfile userProfile);

    void logout();

    void logoutSubUser(long subUserId);

    void removeProfile(UserProfile userProfile);

    List<UserProfile> getProfiles();

    /**
     * Kept separate from getLoggedInUser: a miss here raises NoAuthenticatedUserFoundException,
     * not NoUserLoggedInException.
     */
    UserProfile getAuthenticatedUser() throws NoAuthenticatedUserFoundException;

    void deleteSubUser(long subUserId) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    boolean isAutoLogin() throws NoUserLoggedInException;

    void clearSession();

    List<Avatar> getAvatars() throws RestApiException, NoUserLoggedInException;
}
