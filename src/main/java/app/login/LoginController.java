/*
 * Static entry points for the login screen: listing profiles, logging in with or without a chosen
 * profile, changing a profile's PIN and auto-login, logging out a sub-user and fetching startup
 * notices. Most of these run user-manager or network work in a BackgroundTask and use a
 * RestCallback to turn the outcome into calls on the caller's own callback interface.
 * setMiddlewareAddress and canAutoLogin run directly on the calling thread. Flags and the
 * middleware address live in the shared configuration manager.
 */
package app.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.messages.SessionTimer;
import tv.fenlebex.utils.DeviceUtils;

public class LoginController {

    /**
     * Callback for the profile-list and profile-edit flows. onLoginFailure may receive null when a
     * PIN check simply returns false rather than throwing.
     */
    public interface LoginCallback {
        void onUsersLoaded(List<UserProfile> users);
        void onLoggedIn();
        void onLoginFailure(Throwable t);
        void onUsersFailure(Throwable t);
    }

    /**
     * Result of loginUser: success once the profile is activated, or the exception raised by the
     * lookup, the PIN check or the activation.
     */
    public interface SimpleCallback {
        void onLoginSuccess();
        void onLoginError(Throwable t);
    }

    /**
     * Loads all profiles in a BackgroundTask and hands the list to onUsersLoaded, or the failure
     * to onUsersFailure.
     */
    public static void loadUsers(final LoginCallback callback) {
        new BackgroundTask<List<UserProfile>>(
                new Task<List<UserProfile>>() {
                    @Override
                    public List<UserProfile> run() throws Exception {
                        return loadProfiles();
                    }

                    public List<UserProfile> loadProfiles() throws Exception {
                        return UserManager.getInstance().getProfiles();
                    }
                },
                new RestCallback<List<UserProfile>>() {
                    @Override
                    public void onSuccess(List<UserProfile> result) {
                        notifyLoaded(result);
                    }

                    public void notifyLoaded(List<UserProfile> result) {
                        callback.onUsersLoaded(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onUsersFailure(t);
                    }
                }
        ).execute();
    }

    /**
     * Stores host:port under local.MIDDLEWARE_ADDRESS, using port 80 when the port is empty. For
     * example, ("host", "") gives "host:80" and ("host", "8080") gives "host:8080". The port must
     * not be null, because isEmpty is called on it.
     */
    public static void setMiddlewareAddress(String middlewareIp, String middlewarePort) {
        String middlewareUrl = middlewarePort.isEmpty() ? (middlewareIp + ":80") : (middlewareIp + ":" + middlewarePort);
        ConfigurationManagerImpl.getInstance().put("local.MIDDLEWARE_ADDRESS", middlewareUrl);
    }

    /**
     * Reports true if at least one stored profile has a consumer id, and false when none does or
     * the list is empty. Exceptions from getProfiles propagate out of run.
     */
    public static void hasAutoLoginUser(RestCallback<Boolean> callback) {
        new BackgroundTask<Boolean>(
                new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return checkAutoLogin();
                    }

                    public Boolean checkAutoLogin() throws Exception {
                        List<UserProfile> userProfiles = UserManager.getInstance().getProfiles();
                        for (UserProfile userProfile : userProfiles) {
                            if (userProfile.hasConsumerId()) {
                                return true;
                            }
                        }
                        return false;
                    }
                },
                callback
        ).execute();
    }

    /**
     * Decides synchronously whether the logged-in user may skip the login screen. On builds
     * flagged by isUnsupportedBuild the user also needs a stored login PIN and auto-login enabled;
     * on other builds any logged-in user is enough.
     */
    public static boolean canAutoLogin() {
        UserProfile validUser = null;
        try {
            validUser = UserManager.getInstance().getLoggedInUser();
            if (DeviceUtils.isUnsupportedBuild()) {
                if (validUser.getLoginPin() == null) {
                    Logger.debug("LoginController", "User pin is not set");
                    return false;
                }
                if (!UserManager.getInstance().isAutoLoginEnabledFor(validUser)) {
                    Logger.debug("LoginController", "User has disabled auto login");
                    return false;
                }
            }
        } catch (Exception e) {
            // The exception is only logged, and the result then depends on whether validUser was
            // assigned before it, so a failed or null lookup yields false.
            Logger.error("LoginController", e.getMessage());
        }
        return validUser != null;
    }

    /**
     * Logs in through a BackgroundTask. A profileId of -1 means no profile was picked, so the user
     * is found by PIN alone; otherwise the given sub-user is connected with the PIN. Either way,
     * the resulting profile is then marked active.
     */
    public static void loginUser(final Long profileId, final String pin, final SimpleCallback callback) {
        new BackgroundTask<UserProfile>(
                new Task<UserProfile>() {
                    @Override
                    public UserProfile run() throws Exception {
                        return login();
                    }

                    public UserProfile login() throws Exception {
                        UserProfile userProfile;
                        // The Long is unboxed here, so profileId must not be null.
                        if (profileId != -1) {
                            userProfile = UserManager.getInstance().getSubUser(profileId);
                            userProfile.connectToProfile(pin);
                        } else {
                            userProfile = UserManager.getInstance().loginWithPin(pin);
                        }

                        // Reached only when the preceding login call returns normally; if that
                        // call throws, the exception leaves run and activation is skipped.
                        UserManager.getInstance().setSubUserActive(userProfile.getProfileId(), true);
                        return userProfile;
                    }
                },
                new RestCallback<UserProfile>() {
                    @Override
                    public void onSuccess(UserProfile result) {
                        notifyLoggedIn(result);
                    }

                    // The caller is notified first. The login time is recorded only when local
                    // autonomy is configured and the build is flagged by isUnsupportedBuild.
                    public void notifyLoggedIn(UserProfile userProfile) {
                        callback.onLoginSuccess();
                        if (ConfigurationManagerImpl.getInstance().get("local.IS_LOCAL_AUTONOMY", Boolean.class) && DeviceUtils.isUnsupportedBuild()) {
                            SessionTimer.recordLoginTime(System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onLoginError(t);
                    }
                }
        ).execute();
    }

    /**
     * Checks the PIN against the profile as a SYSTEM PIN. If it verifies and the profile is the
     * one logged in, the new PIN and the profile's auto-login flag are copied to the active user,
     * which is then removed from the manager and saved to the database. A verified PIN for any
     * other profile returns true without saving anything.
     */
    public static void updateUser(final UserProfile profile, final String pin, final LoginCallback callback) {
        new BackgroundTask<Boolean>(
                new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return update();
                    }

                    public Boolean update() throws Exception {
                        boolean updated = UserManager.getInstance().verifyPinForSubUser(profile.getProfileId(), pin, PinType.SYSTEM);
                        if (updated) {
                            UserProfile activeUser = UserManager.getInstance().getLoggedInUser();
                            if (activeUser.getProfileId().equals(profile.getProfileId())) {
                                activeUser.setLoginPin(pin);
                                activeUser.setAutoLogin(profile.isAutoLogin());
                                UserManager.getInstance().removeProfile(activeUser);
                                try {
                                    AppDatabaseManager.getInstance().saveUser(activeUser);
                                } catch (Exception e) {
                                    // The save failure is logged and rethrown, so the task ends
                                    // with the exception instead of returning true.
                                    Logger.error("LoginController", e);
                                    throw e;
                                }
                            }
                        }
                        return updated;
                    }
                },
                new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        notifyUpdated(result);
                    }

                    public void notifyUpdated(Boolean result) {
                        // False means the PIN did not verify. It is reported as onLoginFailure
                        // with a null throwable, which sets it apart from a thrown error.
                        if (result) {
                            callback.onLoggedIn();
                        } else {
                            callback.onLoginFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onLoginFailure(t);
                    }
                }
        ).execute();
    }

    /**
     * Logs out the given sub-user through a BackgroundTask. remove() returns true whenever
     * logoutSubUser returns, so success is reported as onLoggedIn; an exception leaves run
     * instead.
     */
    public static void removeUser(final UserProfile profile, final LoginCallback callback) {
        new BackgroundTask<Boolean>(
                new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return remove();
                    }

                    public Boolean remove() {
                        UserManager.getInstance().logoutSubUser(profile.getProfileId());
                        return true;
                    }
                },
                new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        notifyRemoved(result);
                    }

                    public void notifyRemoved(Boolean result) {
                        if (result) {
                            callback.onLoggedIn();
                        } else {
                            callback.onLoginFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onLoginFailure(t);
                    }
                }
        ).execute();
    }

    /**
     * Receives the notices that are active now and fit this app's version code, or onError when
     * the download fails.
     */
    public interface StartupCallback {
        void onLoaded(List<StartupNotification> notifications);
        void onError();
    }

    /**
     * Returns the installed version code of this package, or -1 when the package manager cannot
     * find it; -1 turns off the version filter in loadStartupNotifications.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Downloads startup notices from local.STARTUP_NOTIFICATIONS_URL, keeps those that are active
     * now and match the installed version, and passes them on. With a null callback it returns at
     * once. A missing URL, or one of 10 characters or fewer, counts as disabled and gets an empty
     * list.
     */
    public static void loadStartupNotifications(final Context context, StartupCallback callback) {
        if (callback == null) {
            Logger.warn("LoginController", "checkStartupNotifications cant be execute since no callback defined");
            return;
        }
        String url = ConfigurationManagerImpl.getInstance().get("local.STARTUP_NOTIFICATIONS_URL", String.class);
        if (url != null && url.length() > 10) {
            new BackgroundTask<String>(
                new Task<String>() {
                    @Override
                    public String run() throws Exception {
                        return fetch();
                    }

                    public String fetch() throws Exception {
                        return OkHttpRestApi.getInstance().fetchUrl(url).getBody();
                    }
                },
                new RestCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handleResponse(result);
                    }

                    public void handleResponse(String result) {
                        final Date now = DateUtils3.now();
                        // The body is parsed as a JSON array of StartupNotification objects.
                        List<StartupNotification> notifications = new Gson().fromJson(result, new TypeToken<List<StartupNotification>>() {}.getType());
                        List<StartupNotification> ret = CollectionUtils.filter(notifications, new Predicate() {
                            @Override
                            public boolean apply(Object o) {
                                return matches((StartupNotification) o);
                            }

                            public boolean matches(StartupNotification notification) {
                                // Both bounds are exclusive: a notice is dropped if it starts
                                // exactly now or if its end date is at or before now.
                                return notification.getEndDate().after(now) && notification.getStartDate().before(now);
                            }
                        });
                        final int versionCode = getVersionCode(context);
                        // The version filter is skipped when the version code is unknown (-1) or
                        // when nothing survived the date filter.
                        if (versionCode != -1 && ret.size() > 0) {
                            ret = CollectionUtils.filter(ret, new Predicate() {
                                @Override
                                public boolean apply(Object o) {
                                    return matchesVersion((StartupNotification) o);
                                }

                                public boolean matchesVersion(StartupNotification notification) {
                                    int minVersion = notification.getVersionAndroidStart();
                                    int maxVersion = notification.getVersionAndroidEnd();
                                    // A bound of 0 means open. With version code 120: start 100
                                    // and end 0 keeps the notice, start 0 and end 110 drops it,
                                    // start 100 and end 130 keeps it, and both 0 keeps it.
                                    if (minVersion != 0 && maxVersion != 0) return versionCode >= minVersion && versionCode <= maxVersion;
                                    else if (minVersion != 0) return versionCode >= minVersion;
                                    else if (maxVersion != 0) return versionCode <= maxVersion;
                                    return true;
                                }
                            });
                        }

                        callback.onLoaded(ret);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onError();
                    }
                }
            ).execute();
        } else {
            Logger.debug("LoginController", "Startup notifications disabled");
            // The empty list is delivered synchronously, before this method returns.
            callback.onLoaded(new ArrayList<StartupNotification>());
        }
    }
}
