/*
 * Manages the logged-in profile and the other profiles stored on the device. At startup it
 * restores a remembered auto-login profile. It signs a device in through a three-step OAuth 1
 * exchange: request token, PIN authorize page, then access token. It also keeps the local database
 * copy of profiles in step with the server. Shared state is the static singleton, the static
 * pendingLoginDispatch flag and currentUser, which cacheUser and syncUserProfiles keep matched
 * with the database row of the same id. Events drive refreshes, deferred logins and forced
 * logouts, while profile, PIN and hidden-channel calls need a logged-in user, and management calls
 * need a main user.
 */
package tv.fenlebex.library.managers.user.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.events.UserUnauthorizedEvent;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.base.ConfigStore;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1OOBSigningInterceptor;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.DateTimeException;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.library.managers.user.api.NoAuthenticatedUserFoundException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.SubUserPermissionException;
import tv.fenlebex.library.managers.user.api.UserAlreadyAuthenticatedException;
import tv.fenlebex.library.managers.user.api.UserDisconnectedFromDeviceException;
import tv.fenlebex.library.managers.user.api.UserService;
import tv.fenlebex.library.managers.user.api.UserType;
import tv.fenlebex.library.managers.user.api.profile.Avatar;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.response.AvatarListResponse;
import tv.fenlebex.library.managers.user.impl.response.ProfilesMapResponse;
import tv.fenlebex.library.managers.user.impl.response.channel.HiddenChannelsResponse;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.i18n.TranslationKey;

/**
 * Singleton whose private constructor is reached only from getInstance, which also decides the
 * starting value of currentUser.
 */
public class UserManager extends ConfigStore implements EventListener, UserService {
    private static final String TAG = "UserManager";
    /**
     * Typed as the interface, so code in this class casts it back to UserManager whenever it sets
     * currentUser.
     */
    private static UserService instance;
    /**
     * Static so that the static dispatchLoginEvent can set it; true means a login found at startup
     * is waiting for MANAGERS_INITIALIZED before it runs.
     */
    private static boolean pendingLoginDispatch = false;
    /**
     * Created lazily by clearSession on the main looper and kept, so a later call can cancel the
     * soft lock it scheduled earlier.
     */
    private transient Handler mainHandler;

    /**
     * In-memory profile of the logged-in user, or null when nobody is logged in; getLoggedInUser
     * throws on null, so most network calls fail with NoUserLoggedInException until this is set.
     */
    private UserProfile currentUser;

    private UserManager() {
        // Resets the shared flag for the new instance; getInstance sets it again through
        // dispatchLoginEvent only after construction.
        pendingLoginDispatch = false;
        // Subscribes to exactly the three events that onEventReceived handles.
        EventBus.getInstance().register(this, new ManagerEvent[]{ManagerEvent.RESOURCE_CHANGED, ManagerEvent.MANAGERS_INITIALIZED, ManagerEvent.USER_TOKEN_NOT_VALID});
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        Logger.debug(TAG, "received " + event + " and dispatchLoginEventAfterManagersInitilized is set to " + pendingLoginDispatch);
        // The flag is cleared before activating, so the deferred login runs once even if
        // MANAGERS_INITIALIZED arrives again. Passing true makes setSubUserActive sync profiles
        // before it dispatches USER_LOGGED_IN.
        if (event == ManagerEvent.MANAGERS_INITIALIZED && pendingLoginDispatch) {
            pendingLoginDispatch = false;
            if (this.currentUser != null) {
                setSubUserActive(this.currentUser.getProfileId(), true);
            } else {
                Logger.error(TAG, "Cannot login if user is not set!");
            }
        } else if (event == ManagerEvent.RESOURCE_CHANGED) {
            // A null type, or any type other than USER_LIST and USER_INFO, is ignored.
            ResourceType type = ResourceChangedEvent.resourceFrom(event, eventData);
            if (type != null) {
                if (type == ResourceType.USER_LIST) {
                    // Reconciles the local profile list with the server; failures inside are
                    // logged, not thrown.
                    syncUserProfiles();
                } else if (type == ResourceType.USER_INFO) {
                    // Refreshes the current user's own profile. The URL uses the current profile
                    // id as both acting user and target, and the region comes from
                    // getLoggedInUser, which throws inside the task if nobody is logged in.
                    new BackgroundTask<>(new Task<UserProfile>() {
                        @Override
                        public UserProfile run() throws Exception {
                            RequestParams data = new RequestParams();
                            RestResponse2 restResponse = OkHttpRestApi.getInstance().get5(getUserUrl(UserManager.this.currentUser.getProfileId(), getLoggedInUser().getRegionId(), UserManager.this.currentUser.getProfileId()), data);

                            SimpleListResponse<UserProfile> userProfileResponse = new Gson().fromJson(restResponse.getBody(), new TypeToken<SimpleListResponse<UserProfile>>() {
                            }.getType());
                            // Only the first element of the returned list is used.
                            UserProfile updatedProfile = userProfileResponse.list.get(0);

                            // Consumer, region, enabled flag, session, login pin and auto login are
                            // taken from the stored copy, overwriting the parsed values, as in
                            // syncUserProfiles.
                            UserProfile profileFromDb = AppDatabaseManager.getInstance().getUser(updatedProfile.getProfileId());
                            if (profileFromDb != null) {
                                updatedProfile.setConsumer(profileFromDb.getConsumer());
                                updatedProfile.setRegionId(profileFromDb.getRegionId());
                                updatedProfile.setEnabled(profileFromDb.isEnabled());
                                updatedProfile.setSession(profileFromDb.getSession());
                                updatedProfile.setLoginPin(profileFromDb.getLoginPin());
                                updatedProfile.setAutoLogin(profileFromDb.getAutoLogin());
                            }
                            // Saving through cacheUser also swaps in the new object as currentUser
                            // when the ids match, so listeners of CURRENT_USER_UPDATED read the
                            // fresh profile.
                            cacheUser(updatedProfile);
                            return updatedProfile;
                        }
                    }, new RestCallback<UserProfile>() {
                        @Override
                        public void onSuccess(UserProfile user) {
                            // Dispatch only if the updated profile is the current user
                            if (user.getProfileId().equals(UserManager.this.currentUser.getProfileId())) {
                                EventBus.getInstance().dispatch(ManagerEvent.CURRENT_USER_UPDATED);
                            }
                        }
                    }).execute();
                }
            }
        } else if (event == ManagerEvent.USER_TOKEN_NOT_VALID) {
            handleInvalidToken();
        }
    }

    /**
     * Returns the logged-in profile id when auto login is on for it, or null otherwise.
     * isAutoLoginEnabledFor also counts the FORCE_AUTO_LOGIN setting, so a forced setting yields
     * the id even if the profile flag is off. Throws when no user is logged in.
     */
    private Long getAutoLoginUserId() throws NoUserLoggedInException {
        UserProfile user = getLoggedInUser();
        return (user == null || !isAutoLoginEnabledFor(user)) ? null : (user.getProfileId());
    }

    /**
     * Builds the singleton on the first call and picks the starting profile in this order: a
     * positive saved auto-login id, then the profile found in the stored account manager data,
     * then none. It is synchronized, so two first calls cannot build two instances. Example: a
     * saved id of 42 loads profile 42 and starts its login, while a saved -1 falls through to the
     * stored data.
     */
    public synchronized static UserService getInstance() {
        if (instance == null) {
            Logger.debug(TAG, "User manager not initialized... Initialization is now in progress...!!!");
            // Values of 0 or below mean no remembered profile; logout writes -1, and so does
            // setSubUserActive when the profile's auto login is off.
            long autoLoginUserId = SharedPreferenceStore.create().getLong(PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
            Logger.debug(TAG, "Saved auto login user id is " + autoLoginUserId);
            // A saved auto login user exists
            if (autoLoginUserId > 0) {
                instance = new UserManager();
                ((UserManager) instance).currentUser = AppDatabaseManager.getInstance().getUser(autoLoginUserId);
                // Logs in now or defers until managers are initialized, depending on
                // InitializationManager.
                dispatchLoginEvent(autoLoginUserId);
            } else {
                // Data saved under this key is read back as a UserService; when present, it
                // supplies the profile to resume.
                Object accountManagerCache = loadFromStorage("accountManager.data");
                Long userId = null;

                // If there is account manager cache, use it
                if (accountManagerCache != null) {
                    instance = new UserManager();
                    // Cast to UserService here; further down the same object is cast to
                    // UserManager to read its auto-login id.
                    UserService accountManager = (UserService) accountManagerCache;

                    try {
                        UserProfile user = accountManager.getCurrentProfile();
                        // Look up the current profile in the account manager cache
                        UserProfile profileFromDb = user != null && accountManager.containsKey(user.getProfileId()) ? accountManager.get(user.getProfileId(), UserProfile.class) : null;
                        // An id is taken only when the stored current profile is also a key in
                        // that store. Otherwise the stored manager's auto-login id is used, which
                        // may be null.
                        if (profileFromDb != null) {
                            userId = profileFromDb.getProfileId();
                        } else {
                            // Otherwise fall back to the auto login user
                            userId = ((UserManager) accountManager).getAutoLoginUserId();
                        }
                    } catch (NoUserLoggedInException e) {
                        // No logged-in user in the stored manager leaves userId null, so startup
                        // continues with nobody logged in.
                        Logger.debug(TAG, e);
                    }

                    // Then log in this user
                    if (userId != null) {
                        // Save it to shared preference to reuse later
                        SharedPreferenceStore.create().putLong(userId, PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
                        Logger.debug(TAG, "We have autologin user with id " + userId + ", logging it in");
                        ((UserManager) instance).currentUser = AppDatabaseManager.getInstance().getUser(userId);
                        dispatchLoginEvent(userId);
                    } else {
                        Logger.debug(TAG, "No user logged in when account manager is initialized and auto login user not exist");
                        ((UserManager) instance).currentUser = null;
                    }

                } else {
                    // This branch only sets currentUser; unlike the two branches above, it never
                    // calls dispatchLoginEvent, so no USER_LOGGED_IN follows from it.
                    autoLoginUserId = SharedPreferenceStore.create().getLong(PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
                    instance = new UserManager();
                    ((UserManager) instance).currentUser = (autoLoginUserId > 0) ? AppDatabaseManager.getInstance().getUser(autoLoginUserId) : null;
                }
            }
        }
        return instance;
    }

    /**
     * Starts the login at once if managers are initialized; otherwise it sets pendingLoginDispatch
     * so that onEventReceived runs the login on MANAGERS_INITIALIZED. It must be called after
     * instance is assigned, because the immediate path calls setSubUserActive on it.
     */
    private static void dispatchLoginEvent(Long autoLoginUserId) {
        if (InitializationManager.isInitialized()) {
            Logger.debug(TAG, "Managers already initialized, dispatch USER_LOGGED_IN event now");
            pendingLoginDispatch = false;
            instance.setSubUserActive(autoLoginUserId, true);
        } else {
            Logger.debug(TAG, "Managers not initialized, dispatch USER_LOGGED_IN after we receive MANAGERS_INITIALIZED event");
            // Otherwise we must wait for initialization and then dispatch EVENT
            pendingLoginDispatch = true;
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Deletes every profile row from the database after the base store is cleared; currentUser
        // is nulled last, so getLoggedInUser throws afterwards.
        for (UserProfile p : getProfiles()) {
            AppDatabaseManager.getInstance().deleteUser(p.getProfileId());
        }
        currentUser = null;
    }

    @Override
    public UserProfile getLoggedInUser() throws NoUserLoggedInException {
        if (currentUser != null) {
            return currentUser;
        }
        throw new NoUserLoggedInException("No user is logged in!");
    }

    @Override
    public UserProfile getCurrentProfile() {
        // Reads from the database rather than currentUser, so the result can differ from
        // getLoggedInUser.
        return AppDatabaseManager.getInstance().getCurrentUser();
    }

    @Override
    @Deprecated
    public <T> T get(Object key, Class<T> type) {
        // Reads the base store by key. An absent key gives null, and a stored value of another
        // type makes Class.cast throw ClassCastException.
        Object object = super.get(key);
        if (object != null) {
            return type.cast(object);
        }

        return null;
    }

    @Override
    public void setSubUserActive(long userId, boolean fetchProfiles) {
        // Makes the given profile the logged-in one: it loads the profile, records it through
        // updateUser, remembers or forgets it for auto login, optionally syncs profiles, then
        // dispatches USER_LOGGED_IN. Precondition: the id must exist in the database, since the
        // loaded profile is used directly.
        Logger.debug(TAG, "Login user with ID " + userId);
        // Load user
        currentUser = AppDatabaseManager.getInstance().getUser(userId);
        // Update current user in database and memory
        AppDatabaseManager.getInstance().updateUser(currentUser);
        // Save user id of current user if user enable auto login
        Logger.debug(TAG, "Current login user has auto login " + (currentUser.isAutoLogin() ? "enabled" : "disabled"));
        // Uses the profile's own flag, not isAutoLoginEnabledFor, so FORCE_AUTO_LOGIN has no
        // effect here. Writing -1 forgets the id, because getInstance restores only values above
        // 0.
        if (currentUser.isAutoLogin()) {
            SharedPreferenceStore.create().putLong(currentUser.getProfileId(), PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
        }else {
            SharedPreferenceStore.create().putLong(-1, PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
        }

        // When true, syncUserProfiles runs before the event, using the currentUser just set, so
        // listeners see refreshed profiles.
        if (fetchProfiles) {
            Logger.debug(TAG, "Update profiles after login");
            syncUserProfiles();
        }
        EventBus.getInstance().dispatch(ManagerEvent.USER_LOGGED_IN);
    }

    @Override
    public void removeProfile(UserProfile profile) {
        cacheUser(profile);
    }

    @Override
    public void logoutSubUser(long userId) {
        setSubUserActive(userId, false);
    }

    /**
     * This logout removes logged in user
     */
    @Override
    public void logout() {

        try {
            // The hard parental lock is set again even when nobody is logged in, because the
            // exception is raised only after this call.
            ParentalControl.lock(ParentalLockEvent.LockType.HARD);
            // Disable auto login
            UserProfile user = getLoggedInUser();
            // The cleared flag is saved through cacheUser, and -1 makes getInstance skip this
            // profile at the next start.
            user.setAutoLogin(false);
            cacheUser(user);
            SharedPreferenceStore.create().putLong(-1, PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
        } catch (NoUserLoggedInException e) {
            Logger.debug(TAG, e);
        }

        // Reached whether or not a user was logged in, so USER_LOGGED_OUT is dispatched in both
        // cases.
        currentUser = null;
        EventBus.getInstance().dispatch(ManagerEvent.USER_LOGGED_OUT);
    }

    @Override
    public List<UserProfile> getProfiles() {
        List<UserProfile> results = AppDatabaseManager.getInstance().getUsers();
        // A null result becomes an empty immutable list, so callers can iterate without a null
        // check but must not add to it.
        return results == null ? Collections.<UserProfile>emptyList() : results;
    }

    @Override
    public synchronized List<Avatar> getAvatars() throws RestApiException, NoUserLoggedInException {
        // Synchronized on the instance, so avatar requests do not overlap; getData is the parsed
        // list.
        return fetchAvatarList().getData();
    }

    @Override
    public boolean verifyPin(String pin, PinType type) throws Exception {
        // Checks the current profile's PIN without activating it, because fetchProfiles is false;
        // verifyPinForSubUser differs only in that flag.
        return validatePinAccess(currentUser.getProfileId(), pin, type, false);
    }

    @Override
    public boolean verifyPinForSubUser(long userId, String pin, PinType type) throws Exception {
        // On a successful check this also activates the profile and syncs profiles, through the
        // fetchProfiles flag.
        return validatePinAccess(userId, pin, type, true);
    }

    @Override
    public void clearSession() {
        // The configured value is treated as minutes; for example, 5 gives 5 * 60 * 1000 = 300000
        // ms before the soft lock.
        int duration = ConfigurationManagerImpl.getInstance().get("core.client.PARENTAL_UNLOCK_DURATION", Integer.class) * 60 * 1000;

        // Removing all callbacks with a null token cancels the lock scheduled by the previous
        // call, so each call restarts the countdown instead of adding a second timer.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            mainHandler.removeCallbacksAndMessages(null);// Cancel earlier request
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper after the delay and reapplies the soft parental lock.
                ParentalControl.lock(ParentalLockEvent.LockType.SOFT);
            }
        }, duration);
    }

    @Override
    public void setActiveProfile(UserProfile user) throws RestApiException, NoUserLoggedInException {
        // Only updates an existing profile: a null user, or one without an id, is rejected before
        // any request.
        if (user == null) {
            throw new IllegalArgumentException("user is null!");
        } else if (user.getProfileId() == null) {
            throw new IllegalArgumentException("This method should not be used for creating a new user!");
        }
        // A missing birth date is set to now on the passed object itself, so the value also
        // reaches the cache once the PUT succeeds.
        if (user.getBirthDate() == null) {
            user.setBirthDate(DateUtils3.now());
        }

        RequestParams data = new RequestParams();
        data.put("name", user.getName());
        data.put("birth_date", DateUtils2.format("yyyy-MM-dd", user.getBirthDate()));
        // Any gender other than MALE, including null, is sent as "f".
        data.put("gender", user.getGender() == Gender.MALE ? "m" : "f");
        data.put("age_rating", user.getAgeRating());
        data.put("auto_sub", user.isAutoSub());
        data.put("auto_audio", user.isAutoAudio());
        data.put("auto_reminder_time", user.getAutoReminderTime());
        data.put("tv_recommend", user.isTvRecommend());
        data.put("vod_recommend", user.isVodRecommend());
        data.put("email", user.getEmail());
        data.put("nickname", user.getNickname());
        data.put("phone_num", user.getPhoneNum());
        data.put("p_message", user.getPMessage());
        data.put("address", user.getAddress());
        data.put("id_avatar", user.getAvatarId());
        data.put("target_user_id", user.getProfileId().longValue());
        data.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        data.put("login_pin", user.getLoginPin());

        // Only the first two characters of the session ISO code are sent; for example, "de_DE"
        // gives "de".
        if (user.getSession() != null) {
            data.put("language", user.getSession().getIsoCode().substring(0, 2));
        }

        // The logged-in user's id and region form the URL path while the edited profile is the
        // target, so one user's session can update another profile.
        UserProfile loggedInUser = getLoggedInUser();
        try {
            OkHttpRestApi.getInstance().put2(getUserUrl(loggedInUser.getProfileId(), loggedInUser.getRegionId(), user.getProfileId()), data);
        } catch (Exception e) {
            // A failed PUT is logged and thrown on: the profile is not cached and no event fires.
            Logger.debug(TAG, e);
            throw e;
        }
        // Cached only after the PUT returns; the event fires only when the edited profile is the
        // logged-in one.
        cacheUser(user);
        if (loggedInUser.getProfileId().equals(user.getProfileId())) {
            EventBus.getInstance().dispatch(ManagerEvent.CURRENT_USER_UPDATED);
        }

    }

    @Override
    public Pair<UserProfile, String> getProfileAndToken(String userName) throws RestApiException, NoUserLoggedInException, SubUserPermissionException {
        // Creates a new profile on the server under userName; the caller must be logged in as a
        // main user.
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Name not given!");
        }

        UserProfile loggedInUser = getLoggedInUser();

        // check if current user is sub user
        if (loggedInUser.getUserType() != UserType.MAIN_USER) {
            throw new SubUserPermissionException("Current logged in user is not main user!");
        }

        // get system pin from cfg file
        String systemPin = ConfigurationManagerImpl.getInstance().get("local.NEW_USER_SYSTEM_PIN", String.class);

        RequestParams data = new RequestParams();
        data.put("name", userName);
        // The same configured system PIN is sent to the server and returned to the caller as the
        // second element of the pair.
        data.put("system_pin", systemPin);
        data.put("return_security_token", true);
        data.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        String usersUrl = getUsersUrl(loggedInUser);
        RestResponse2 restResponse = OkHttpRestApi.getInstance().post2(usersUrl, data);
        // Parsed as a single profile object, unlike the list-wrapped responses read elsewhere in
        // this class.
        UserProfile profile = new Gson().fromJson(restResponse.getBody(), UserProfile.class);
        // A body without an id counts as a failed call, and nothing is cached.
        if (profile.getProfileId() == null) {
            throw new RestApiException(new Exception("Returned user profile id is null!"));
        }

        // save newly created profile
        cacheUser(profile);

        // return created user and temporary given password
        return new Pair<UserProfile, String>(profile, systemPin);
    }

    @Override
    public void deleteSubUser(long profileId) throws RestApiException, NoUserLoggedInException, SubUserPermissionException {
        // The target is checked first: it must exist locally and must not be a main user. Then the
        // logged-in user must be a main user.
        UserProfile user = AppDatabaseManager.getInstance().getUser(profileId);
        if (user == null) {
            throw new IllegalArgumentException("Could not find target user!");
        } else if (user.getUserType() == UserType.MAIN_USER) {
            throw new SubUserPermissionException("Target user is main user!");
        }
        UserProfile loggedInUser = getLoggedInUser();
        if (loggedInUser.getUserType() != UserType.MAIN_USER) {
            throw new SubUserPermissionException("Current logged in user is not main user!");
        }
        RequestParams data = new RequestParams();
        data.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        // The local row is deleted only after the DELETE returns; if the call throws, the cached
        // profile stays.
        OkHttpRestApi.getInstance().delete2(getUserUrl(loggedInUser.getProfileId(), loggedInUser.getRegionId(), profileId), data);
        // delete user from cache
        AppDatabaseManager.getInstance().deleteUser(profileId);
    }

    @Override
    public void requestPin(String pin, PinType pinType) throws RestApiException, NoUserLoggedInException {
        // Only PARENTAL and SYSTEM PINs can be changed here; a null type is rejected too.
        if (pinType == null || (pinType != PinType.PARENTAL && pinType != PinType.SYSTEM)) {
            throw new IllegalArgumentException("Invalid pinType!");
        }
        if (StringUtils.isEmpty(pin)) {
            throw new IllegalArgumentException("PIN is null or empty!");
        }

        // Both bounds come from configuration and are inclusive. With 4 and 6, "123" and "1234567"
        // are rejected while "1234" passes.
        int minPinSize = ConfigurationManagerImpl.getInstance().get("user.MIN_PIN_SIZE", Integer.class);
        int maxPinSize = ConfigurationManagerImpl.getInstance().get("user.MAX_PIN_SIZE", Integer.class);
        if (pin.length() < minPinSize || pin.length() > maxPinSize) {
            throw new IllegalArgumentException(String.format("PIN should be %d to %d characters long!", minPinSize, maxPinSize));
        }
        UserProfile loggedInUser = getLoggedInUser();
        // request PIN change
        RequestParams data = new RequestParams();
        // The field name selects which PIN changes; the request targets the logged-in user's own
        // profile, with equal user and target ids.
        data.put(pinType == PinType.SYSTEM ? "system_pin" : "parental_pin", pin);
        data.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        String usersUrl = getUserUrl(loggedInUser.getProfileId(), loggedInUser.getRegionId(), loggedInUser.getProfileId());
        OkHttpRestApi.getInstance().put2(usersUrl, data);
    }

    @Override
    public UserProfile getSubUser(long userId) {
        return AppDatabaseManager.getInstance().getUser(userId);
    }

    @Override
    public List<String> getSubUserPermissions(long userId) throws RestApiException, NoUserLoggedInException, SubUserPermissionException {
        // Hidden channels are cached per user id. The network is used only on a cache miss, and
        // the fetched list is cached with expiry 60 * 60.
        UserProfile user = AppDatabaseManager.getInstance().getUser(userId);
        if (user == null) {
            throw new IllegalArgumentException("Could not find target user!");
        }
        List<String> hiddenChannels;
        String cacheKey = String.valueOf(userId);
        hiddenChannels = (ArrayList<String>) CacheManagerImpl.getInstance().get(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, cacheKey, List.class);
        if (hiddenChannels == null) {
            // Fetched as the logged-in user for the target id; unlike setSubUserPermissions, there
            // is no main-user check here.
            UserProfile loggedInUser = getLoggedInUser();
            String body = OkHttpRestApi.getInstance().get6(getHiddenChannelsUrl(loggedInUser, userId)).getBody();
            hiddenChannels = (ArrayList<String>) new Gson().fromJson(body, HiddenChannelsResponse.class).getHiddenChannels();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, cacheKey, hiddenChannels, 60 * 60);
        }
        return hiddenChannels;
    }

    @Override
    public void setSubUserPermissions(long userId, List<String> parentalHiddenChannels) throws RestApiException, NoUserLoggedInException, SubUserPermissionException {
        UserProfile user = AppDatabaseManager.getInstance().getUser(userId);
        if (user == null) {
            throw new IllegalArgumentException("Could not find target user!");
        }
        UserProfile loggedInUser = getLoggedInUser();
        // check if current user is sub user
        if (loggedInUser.getUserType() != UserType.MAIN_USER) {
            throw new SubUserPermissionException("Current logged in user is not main user!");
        }

        RequestParams data = new RequestParams();
        // Channel ids are sent as one comma-separated string; for example, ["a", "b"] becomes
        // "a,b".
        data.put("list", StringUtils.join(parentalHiddenChannels, ","));
        OkHttpRestApi.getInstance().post2(getHiddenChannelsUrl(loggedInUser, userId), data);
        // After the POST succeeds, the cache is overwritten with a copy of the new list, so the
        // next getSubUserPermissions returns it without a request.
        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, String.valueOf(userId), new ArrayList<>(parentalHiddenChannels), 60 * 60);

        // Loaded channels are updated only when the target is the logged-in profile. Every channel
        // in the map gets its flag set, so channels left out of the list become visible again.
        if (user.getProfileId().equals(loggedInUser.getProfileId())) {
            // if current user is active, update hidden channels
            Set<String> hiddenChannelsSet = new HashSet<>(parentalHiddenChannels);
            // update channels
            Map<String, UserChannel> channels = ChannelManagerImpl.getInstance().getChannelMap(false);
            for (Map.Entry<String, UserChannel> entry : channels.entrySet()) {
                if (hiddenChannelsSet.contains(entry.getKey())) {
                    entry.getValue().setParentalHidden(true);
                } else {
                    entry.getValue().setParentalHidden(false);
                }
            }
        }
    }

    @Override
    public boolean isAutoLogin() throws NoUserLoggedInException {
        return isAutoLoginEnabledFor(getLoggedInUser());
    }

    @Override
    public boolean isAutoLoginEnabledFor(UserProfile user) {
        // True whenever FORCE_AUTO_LOGIN is on, whatever the profile flag is; otherwise the
        // profile flag decides.
        return ConfigurationManagerImpl.getInstance().get("local.FORCE_AUTO_LOGIN", Boolean.class) || user.isAutoLogin();
    }

    @Override
    public void setAutoLogin(boolean autoLogin) throws NoUserLoggedInException {
        // Changes only the in-memory object; the stored copy follows when that object is next
        // saved through cacheUser or updateUser.
        getLoggedInUser().setAutoLogin(autoLogin);
    }

    @Override
    public void updateProfile(UserProfile user) {
        // Removes the given profile's authorization by clearing and saving its consumer. If the
        // profile is the logged-in user, that user is also logged out and
        // CURRENT_USER_AUTHORIZATION_REMOVED is dispatched with the profile. With nobody logged
        // in, the flag stays false and only the profile is cleared.
        boolean currentlyLoggedInUserUnauthorized = false;
        try {
            // Ids are compared as primitive long values, not as Long objects.
            if (user.getProfileId().longValue() == getLoggedInUser().getProfileId().longValue()) {
                currentlyLoggedInUserUnauthorized = true;
            }
        } catch (NoUserLoggedInException e) {
            Logger.debug(TAG, e);
        }
        clearUserAuthorization(user);
        if (currentlyLoggedInUserUnauthorized) {
            Logger.debug(TAG, "Currently logged in user (" + user.getName() + ") was unauthorized!");
            // logout runs before the event, so listeners already see no logged-in user.
            logout();
            // Inform whosoever may interest that a user was unauthorized
            EventBus.getInstance().dispatch(ManagerEvent.CURRENT_USER_AUTHORIZATION_REMOVED, new UserUnauthorizedEvent(user));
        } else {
            Logger.debug(TAG, "User " + user.getName() + " was unauthorized!");
        }
    }

    private void handleInvalidToken() {
        // clear user consumers if data exist
        try {
            // Order matters here. The consumer is cleared and saved first, then clear() deletes
            // every profile row and nulls currentUser. The logout that follows therefore locks
            // parental control, skips its auto-login reset (its getLoggedInUser throws) and
            // dispatches USER_LOGGED_OUT.
            clearUserAuthorization(getLoggedInUser());
            clear();
            // logout current user
            logout();
        } catch (NoUserLoggedInException e) {
            Logger.debug(TAG, e);
        }
    }

    private void clearUserAuthorization(UserProfile user) {
        // Reset user status
        user.setConsumer(null);
        // cacheUser also updates currentUser when the ids match, so the in-memory profile loses
        // its consumer too.
        cacheUser(user);
    }

    /**
     * Asks the server whether pin matches the given type for userId. An id unknown locally throws
     * a plain Exception before any request. The method returns true only when the JSON field state
     * equals "success", and false for any other state.
     */
    private boolean validatePinAccess(long userId, String pin, PinType pinType, boolean fetchProfiles) throws Exception {
        Logger.debug(TAG, "Validate access for user with id: " + userId);
        UserProfile targetUser = AppDatabaseManager.getInstance().getUser(userId);

        if (targetUser == null) {
            throw new Exception("User not exist in account manager.");
        }
        // The shared HTTP clients are reset before this request, which is made for a specific
        // user.
        releaseHttpClients();
        RequestParams data = new RequestParams();
        data.put("pin", pin);
        // The type's toString is sent in lower case.
        data.put("pin_type", pinType.toString().toLowerCase());

        try {
            RestResponse2 response = OkHttpRestApi.getInstance().getForUser(getValidateAccessUrl(targetUser), data, userId);
            boolean status = "success".equals(new JSONObject(response.getBody()).getString("state"));

            if (status) {
                // Set user active if pin validated
                if (fetchProfiles) {
                    setSubUserActive(userId, true);
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Only an HTTP 401 gets special handling: the logged-in user is unauthorized and
            // logged out through updateProfile, then UserDisconnectedFromDeviceException is
            // thrown. Every other failure is rethrown unchanged.
            if (e instanceof RestApiException) {
                if (((RestApiException) e).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    UserProfile loggedInUser = getLoggedInUser();
                    // Handle as invalid token request
                    updateProfile(loggedInUser);
                    // Throws exception to ask client to make login flow again
                    throw new UserDisconnectedFromDeviceException(loggedInUser);
                }
            }

            throw e;
        }

    }

    /**
     * Each URL builder appends a configured path template to MIDDLEWARE_ADDRESS and fills
     * placeholders by plain text replacement; a placeholder absent from the template is left
     * alone. For example, template "/r/{regionId}/u/{userId}" with region 3 and user 42 gives
     * "/r/3/u/42" after the address.
     */
    private String getUsersUrl(UserProfile user) {
        return (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + ConfigurationManagerImpl.getInstance().get("local.USERS_URL", String.class)).replace("{regionId}", String.valueOf(user.getRegionId())).replace("{userId}", String.valueOf(user.getProfileId()));
    }

    private String getValidateAccessUrl(UserProfile user) {
        return (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + ConfigurationManagerImpl.getInstance().get("local.VALIDATE_ACCESS_URL", String.class)).replace("{regionId}", String.valueOf(user.getRegionId())).replace("{userId}", String.valueOf(user.getProfileId()));
    }

    private String getAvatarsUrl(UserProfile user) {
        // Only the region is filled in; the avatar path does not use a user id.
        return (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + ConfigurationManagerImpl.getInstance().get("local.AVATARS_URL", String.class)).replace("{regionId}", String.valueOf(user.getRegionId()));
    }

    private String getHiddenChannelsUrl(UserProfile user, long targetUserId) {
        // {userId} is the acting user and {targetUserId} is the profile whose channels are read or
        // written.
        return (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + ConfigurationManagerImpl.getInstance().get("local.USER_HIDDEN_CHANNELS_URL", String.class)).replace("{regionId}", String.valueOf(user.getRegionId())).replace("{userId}", String.valueOf(user.getProfileId())).replace("{targetUserId}", String.valueOf(targetUserId));
    }

    private String getUserUrl(long userId, int regionId, long targetUserId) {
        // Takes raw ids, so callers acting on their own profile pass the same id as user and
        // target.
        return (ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + ConfigurationManagerImpl.getInstance().get("local.USER_URL", String.class)).replace("{regionId}", String.valueOf(regionId)).replace("{userId}", String.valueOf(userId)).replace("{targetUserId}", String.valueOf(targetUserId));
    }

    private void cacheUser(UserProfile user) {
        // Keeps currentUser matched with the database: if the saved profile has the current id,
        // the in-memory reference is replaced by the given object before the row is saved.
        // Profiles with other ids only reach the database.
        if (currentUser != null && currentUser.getProfileId().equals(user.getProfileId())) {
            currentUser = user;
        }
        AppDatabaseManager.getInstance().saveUser(user);
    }

    private AuthResultWrapper authenticateWithPin(final String pin, final Long continueWithUserId) throws IOException, DeviceAlreadyConnectedToDifferentSubscriberException, InvalidAuthenticationPinException, DeviceLimitReachedException, GeoBlockingException, DateTimeException {
        // Runs the first two OAuth steps and then getAccessToken. It obtains a request token, or
        // reuses the stored one, and opens the authorize page with the token, consumer key and
        // PIN. It then reads any error code from the page and exchanges the token.
        // continueWithUserId only selects wording in throwOnAuthError.
        Consumer consumer = null;

        try {
            consumer = fetchRequestToken();
            Logger.info(TAG, "saving consumer info started");
            // The four credential parts are stored so a later attempt can reuse this request token
            // when fetchRequestToken fails.
            SharedPreferenceStore.create().putString(consumer.getConsumerKey(), PreferenceKey.CONSUMER_KEY.name(), InitializationManager.getInstance().getContext());
            SharedPreferenceStore.create().putString(consumer.getConsumerSecret(), PreferenceKey.CONSUMER_SECRET_KEY.name(), InitializationManager.getInstance().getContext());
            SharedPreferenceStore.create().putString(consumer.getToken(), PreferenceKey.TOKEN_KEY.name(), InitializationManager.getInstance().getContext());
            SharedPreferenceStore.create().putString(consumer.getTokenSecret(), PreferenceKey.TOKEN_SECRET_KEY.name(), InitializationManager.getInstance().getContext());
            Logger.info(TAG, "saving consumer info finished");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IllegalArgumentException e) {
            // fetchRequestToken throws IllegalArgumentException on a non-success response; the
            // consumer is then rebuilt from the four stored values.
            String consumerKey = SharedPreferenceStore.create().getString(PreferenceKey.CONSUMER_KEY.name(), InitializationManager.getInstance().getContext());
            String consumerSecret = SharedPreferenceStore.create().getString(PreferenceKey.CONSUMER_SECRET_KEY.name(), InitializationManager.getInstance().getContext());
            String token = SharedPreferenceStore.create().getString(PreferenceKey.TOKEN_KEY.name(), InitializationManager.getInstance().getContext());
            String tokenSecret = SharedPreferenceStore.create().getString(PreferenceKey.TOKEN_SECRET_KEY.name(), InitializationManager.getInstance().getContext());
            consumer = new Consumer(consumerKey, consumerSecret);
            consumer.setToken(token, tokenSecret);
        }

        if (consumer == null) {
            throw new RuntimeException("Consumer or provider is null!!");
        }
        // A plain client without signing: this step carries the token, consumer key and PIN in the
        // query string.
        OkHttpClient httpClient = createHttpClient();

        String url = getAuthorizeUrl() + "?oauth_token=" + consumer.getToken() + "&consumer_key=" + consumer.getConsumerKey() + "&auth_pin=" + pin;

        Request request = new Request.Builder().url(url).get().build();

        Response response;

        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A 200 response can still report an error inside the returned HTML page; status 451
        // becomes GeoBlockingException, and any other status fails at once.
        if (response != null) {
            int statusCode = response.code();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (response.body() != null) {
                    String responseMessage = response.body().string();
                    if (responseMessage != null && responseMessage.contains("<input type=\"hidden\" id=\"error\" value=\"")) {
                        Logger.debug(TAG, "Oauth authorize response contains some error within returned web page");
                        int errorCode;
                        try {
                            // 39 is the length of the marker string, so the index points just past
                            // the opening quote of value, and the code runs to the next quote.
                            // Example: value="210" parses to 210, which throwOnAuthError turns
                            // into DeviceLimitReachedException.
                            int startErrorCode = responseMessage.indexOf("<input type=\"hidden\" id=\"error\" value=\"") + 39;
                            int endErrorCode = responseMessage.indexOf("\"", startErrorCode);
                            errorCode = Integer.parseInt(responseMessage.substring(startErrorCode, endErrorCode));
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage());
                        }
                        // throwOnAuthError throws in every case, so a page with the error marker
                        // never reaches the access-token step.
                        throwOnAuthError(errorCode, responseMessage, continueWithUserId);
                    }
                }
            } else if (statusCode == 451) {
                response.close();
                throw new GeoBlockingException();
            } else {
                response.close();
                throw new RuntimeException("Something is wrong with auth page");
            }

        } else {
            throw new RuntimeException("Something is wrong with auth page");
        }

        // Reached only for a 200 response whose page has no error marker.
        return getAccessToken(consumer, continueWithUserId);
    }

    @SuppressWarnings("unused")
    private class AuthResultWrapper {

        private Consumer oAuthConsumer;
        private Long userId;
        private Integer regionId;

        private AuthResultWrapper(Consumer oAuthConsumer, Long userId, Integer regionId) {
            super();
            this.oAuthConsumer = oAuthConsumer;
            this.userId = userId;
            this.regionId = regionId;
        }
    }

    /**
     * Third OAuth step: an empty POST signed with the consumer key and secret plus the request
     * token and its secret. A successful body is a string of key=value pairs joined by &, of which
     * the first four are read by position.
     */
    private AuthResultWrapper getAccessToken(Consumer consumer, Long continueWithUserId) throws IOException, DeviceLimitReachedException, DeviceAlreadyConnectedToDifferentSubscriberException, InvalidAuthenticationPinException, GeoBlockingException, DateTimeException {
        OkHttpClient httpClient = createAccessTokenClient(consumer);
        // An empty media type and empty body send a POST with no content; the signature comes from
        // the client's interceptor.
        MediaType mediaType = MediaType.parse("");
        RequestBody body = RequestBody.create(mediaType, "");
        Request request = new Request.Builder().url(getAccessTokenUrl()).post(body).build();

        Response response;

        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new RuntimeException("Error while getting access token");
        }

        // On failure, the first entry of the JSON errors array goes to throwOnAuthError, which
        // always throws, so the parsing below runs only for a successful response.
        if (response == null || !response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonErrorArray = jsonObject.getJSONArray("errors");
                ApiError error = new Gson().fromJson(jsonErrorArray.get(0).toString(), ApiError.class);
                throwOnAuthError(error.getCode(), error.getMessage(), continueWithUserId);
            } catch (JSONException e) {
                throw new RuntimeException("Error while parsing json response");
            }
        }

        String parameters = response.body().string();
        // Fields are read by position, not by key: token, token secret, region id, user id.
        // Example: "a=T&b=S&c=3&d=42" gives token T, secret S, region 3 and user 42. Each value is
        // the text after the first equals sign of its pair.
        String[] tokens = parameters.split("&");
        String token = tokens[0].split("=")[1];
        String tokenSecret = tokens[1].split("=")[1];
        Integer regionId = Integer.valueOf(tokens[2].split("=")[1]);
        Long userId = Long.valueOf(tokens[3].split("=")[1]);

        // The consumer now holds the access token in place of the request token.
        consumer.setToken(token, tokenSecret);

        // return result wrapper
        return new AuthResultWrapper(consumer, userId, regionId);
    }

    /**
     * Turns a server error code into an exception and never returns normally. Codes with a
     * dedicated type reach the caller as checked exceptions, the others become RuntimeExceptions,
     * and unknown codes carry the given message.
     */
    private void throwOnAuthError(int errorCode, String message, Long continueWithUserId) throws InvalidAuthenticationPinException, DeviceLimitReachedException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException, DateTimeException {
        switch (errorCode) {
            case 187:
            case 15:
                throw new RuntimeException("Auth failed with error code: " + errorCode);
            case 451:
                throw new GeoBlockingException();
            case 603:
                throw new RuntimeException("Authorization failed, request token should be reused from previous auth. attempt");
            case 53: // NOT_FOUND_OR_INCORRECT_PINCODE
                throw new InvalidAuthenticationPinException("Invalid AUTH pin (user with this PIN not found or PIN doesn't match selected user)");
            case 64:
                // The wording depends on whether a specific profile was being connected
                // (continueWithUserId set) or a plain PIN login was made.
                if (continueWithUserId != null) {
                    // invalid pin within specified user
                    throw new InvalidAuthenticationPinException("Invalid AUTH pin (user with this PIN not found or PIN doesn't match selected user)");
                } else {
                    throw new InvalidAuthenticationPinException("Invalid AUTH pin");
                }

            case 210:
                throw new DeviceLimitReachedException();
            case 211:
            case 75:
                throw new DeviceAlreadyConnectedToDifferentSubscriberException();
            case 418:// 418 - Date and time are incorrect
                throw new DateTimeException(LocalizationManager.lookupTranslation(InitializationManager.getInstance().getContext(), TranslationKey.BEETV_ERROR_DATE_TIME_INCORRECT.getKey()));
            default:
                throw new RuntimeException("Wrong status code response or null response. " + message);

        }
    }

    /**
     * First OAuth step: a POST signed with only the consumer key and secret, whose body
     * setFromResponse parses into the consumer's token fields. A non-success status closes the
     * response and throws IllegalArgumentException, which authenticateWithPin catches to fall back
     * to stored credentials. An IOException from execute reaches the caller unchanged.
     */
    private Consumer fetchRequestToken() throws IOException {
        Logger.debug(TAG, "Get consumer with token and secret");
        Consumer consumer = getConsumerCredentials();
        OkHttpClient httpClient = createRequestTokenClient(consumer);

        MediaType mediaType = MediaType.parse("");
        RequestBody body = RequestBody.create(mediaType, "");
        Request request = new Request.Builder().url(getRequestTokenUrl()).post(body).build();

        Response response = httpClient.newCall(request).execute();
        String result = "";

        if (response.isSuccessful()) {
            result = response.body().string();
        } else {
            response.close();
            throw new IllegalArgumentException("Token still valid");
        }

        // save result into consumer
        consumer.setFromResponse(result);
        return consumer;
    }

    private OkHttpClient createRequestTokenClient(Consumer consumer) {
        // create interceptor
        Oauth1OOBSigningInterceptor oAuth1SigningInterceptor = new Oauth1OOBSigningInterceptor.Builder().consumerKey(consumer.getConsumerKey()).consumerSecret(consumer.getConsumerSecret()).accessSecret("").build();
        return new OkHttpClient.Builder().addInterceptor(oAuth1SigningInterceptor).build();
    }

    private static OkHttpClient createAccessTokenClient(Consumer consumer) {
        // create interceptor
        Oauth1SigningInterceptor oAuth1SigningInterceptor = new Oauth1SigningInterceptor.Builder().consumerKey(consumer.getConsumerKey()).consumerSecret(consumer.getConsumerSecret()).accessSecret("").accessToken(consumer.getToken()).accessSecret(consumer.getTokenSecret()).build();
        return new OkHttpClient.Builder().addInterceptor(oAuth1SigningInterceptor).build();
    }

    private static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder().build();
    }

    @SuppressWarnings({"WeakerAccess", "ConstantConditions", "unchecked"})
    private Consumer getConsumerCredentials() throws RuntimeException {
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        // STB devices use the STB key pair from configuration; every other device type uses the
        // mobile pair.
        if (configuration != null && DeviceManagerImpl.getInstance().getDeviceType() == DeviceType.STB) {
            return new Consumer(configuration.get("local.OAUTH_ANDROID_STB_CONSUMER_KEY", String.class), configuration.get("local.OAUTH_ANDROID_STB_CONSUMER_SECRET", String.class));
        } else if (configuration != null) {
            return new Consumer(configuration.get("local.OAUTH_ANDROID_MOBILE_CONSUMER_KEY", String.class), configuration.get("local.OAUTH_ANDROID_MOBILE_CONSUMER_SECRET", String.class));
        } else {
            throw new RuntimeException("Configuration manager is not initialized!");
        }
    }

    private String getRequestTokenUrl() {
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        // The device uid is sent as a query parameter of the request-token call.
        return configuration.get("local.MIDDLEWARE_ADDRESS", String.class) + configuration.get("local.OAUTH_REQUEST_TOKEN_PATH", String.class) + "?device_uid=" + DeviceManagerImpl.getInstance().getDeviceUid();
    }

    private String getAuthorizeUrl() {
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        return configuration.get("local.MIDDLEWARE_ADDRESS", String.class) + configuration.get("local.OAUTH_AUTHORIZE_PATH", String.class);
    }

    private String getAccessTokenUrl() {
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        return configuration.get("local.MIDDLEWARE_ADDRESS", String.class) + configuration.get("local.OAUTH_ACCESS_TOKEN_PATH", String.class);
    }

    @Override
    public UserProfile loginWithPin(String pin) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        // Signs in with a PIN alone by passing no target profile, then loads the returned
        // profile's theme. The profile is saved to the database but not made active; that takes
        // setSubUserActive.
        UserProfile user = authenticateUser(pin, null);
        // Load user theme
        ThemeManager.getInstance().loadProfileTheme(user);

        return user;
    }

    @Override
    public void connectDeviceToProfile(String pin, UserProfile user) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        // Connects an existing profile to this device; a profile that already has a consumer id is
        // rejected with UserAlreadyAuthenticatedException before any request.
        authenticateUser(pin, user);
    }

    private UserProfile authenticateUser(String pin, UserProfile user) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        Logger.debug(TAG, "authenticate progress, user: " + (user == null ? "null" : user.getName()));
        if (user != null && user.hasConsumerId()) {
            // user already authenticated nothing to do...
            throw new UserAlreadyAuthenticatedException("cannot authenticate user, it's already been done");
        }
        try {
            // When a profile is given, its id only shapes error messages in throwOnAuthError; the
            // profile actually loaded is the one whose id the token exchange returns.
            AuthResultWrapper wrapper = authenticateWithPin(pin, (user == null ? null : user.getProfileId()));
            // returned fetched user
            UserProfile fetchedUser = fetchAuthorizedUser(wrapper.userId, wrapper.regionId, wrapper.oAuthConsumer);
            if (fetchedUser != null) {
                // Cache authenticated user
                AppDatabaseManager.getInstance().saveUser(fetchedUser);
                return fetchedUser;
            } else {
                throw new Exception("User is null!");
            }
        } catch (InvalidAuthenticationPinException | DeviceLimitReachedException | GeoBlockingException | DeviceAlreadyConnectedToDifferentSubscriberException e) {
            throw e; // do not catch occasionally thrown Exceptions
        } catch (Exception e) {
            // Every other failure, including DateTimeException and a null fetched user, leaves as
            // a RuntimeException carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Loads the newly authorized profile with the new consumer, using the same id as user and
     * target. A RestApiException is logged and its first error code kept. Only code 187 leads to
     * one retry without parameters; any other error returns null.
     */
    private UserProfile fetchAuthorizedUser(Long lockedUserId, Integer regionId, Consumer oAuthConsumer) throws Exception {
        if (oAuthConsumer == null) {
            throw new IllegalArgumentException("Consumer is null");
        }
        // Clients are reset before the request signed with the new consumer.
        releaseHttpClients();
        RequestParams data = new RequestParams();
        RestResponse2 response = null;
        int errorCode = 0;
        try {
            response = OkHttpRestApi.getInstance().get4(getUserUrl(lockedUserId, regionId, lockedUserId), data, oAuthConsumer);
        } catch (RestApiException e) {
            Logger.debug(TAG, e);
            List<ApiError> errors = e.getErrors();
            errorCode = errors.get(0).getCode();
            Logger.debug(TAG, "error getting authorized user, code: " + errorCode);
        }
        if (response == null && errorCode == 187) {
            // a fallback to previous approach when returnSecurityToken param has not been sent
            Logger.error(TAG, "request for getting newly authorized user crashed, most probably due to server problem with return_security_token param...");
            response = OkHttpRestApi.getInstance().get4(getUserUrl(lockedUserId, regionId, lockedUserId), null, oAuthConsumer);
        }
        Gson gson = new Gson();
        if (response != null) {
            SimpleListResponse<UserProfile> userProfileResponse = gson.fromJson(response.getBody(), new TypeToken<SimpleListResponse<UserProfile>>() {
            }.getType());
            UserProfile userProfile = userProfileResponse.list.get(0);
            // Consumer and region come from the token exchange, not the response body, so they are
            // set on the parsed profile before the caller saves it.
            userProfile.setConsumer(oAuthConsumer);
            userProfile.setRegionId(regionId);
            return userProfile;
        }
        return null;
    }

    /**
     * Reconciles local profiles with the server list: rows missing remotely are deleted, remote
     * profiles are saved with local-only fields copied from their cached copy, and currentUser is
     * replaced when its id is listed. Example: cached {1, 2}, remote {2, 3}: 1 is deleted, 2 keeps
     * its cached consumer, session, PIN and flags, 3 is saved as received.
     */
    private void syncUserProfiles() {
        try {
            Map<Long, UserProfile> remoteProfiles = fetchRemoteProfiles();
            // Check deleted profiles and remove them from cache
            List<UserProfile> cachedProfiles = getProfiles();
            // All cached users
            LongSparseArray<UserProfile> cachedProfilesMap = new LongSparseArray<>();
            // Id of the current user, if any
            Long activeProfileId = currentUser == null ? null : currentUser.getProfileId();

            // The id lookup map is filled and stale rows are deleted in the same pass; the active
            // id was captured before any loop, so replacing currentUser below does not change what
            // is matched.
            for (UserProfile profile : cachedProfiles) {
                cachedProfilesMap.put(profile.getProfileId(), profile);

                if (!remoteProfiles.containsKey(profile.getProfileId())) {
                    // Remote does not contain profile anymore, remove it then
                    AppDatabaseManager.getInstance().deleteUser(profile.getProfileId());
                }
            }

            // Each remote profile is saved whether or not a cached copy existed; for cached ones,
            // consumer, region, enabled flag, session, login PIN and auto login are kept from the
            // cache, overwriting the parsed values.
            for (Map.Entry<Long, UserProfile> entry : remoteProfiles.entrySet()) {

                UserProfile remoteProfile = entry.getValue();

                if (cachedProfilesMap.get(entry.getKey()) != null) {
                    // Profile already cached, let's fill gaps
                    UserProfile cachedProfile = cachedProfilesMap.get(entry.getKey());
                    // Copy user properties
                    remoteProfile.setConsumer(cachedProfile.getConsumer());
                    remoteProfile.setRegionId(cachedProfile.getRegionId());
                    remoteProfile.setEnabled(cachedProfile.isEnabled());
                    remoteProfile.setSession(cachedProfile.getSession());
                    remoteProfile.setLoginPin(cachedProfile.getLoginPin());
                    remoteProfile.setAutoLogin(cachedProfile.getAutoLogin());
                }

                // Cache fetched profile
                AppDatabaseManager.getInstance().saveUser(remoteProfile);

                // Check if we have to update active profile
                if (remoteProfile.getProfileId().equals(activeProfileId)) {
                    // Update active profile
                    currentUser = remoteProfile;
                    // The replaced object is also passed to updateUser, as setSubUserActive does,
                    // so memory and database refer to the same active profile.
                    AppDatabaseManager.getInstance().updateUser(currentUser);
                }
            }

        } catch (NoUserLoggedInException | RestApiException e) {
            // A failed fetch stops the sync before any row is deleted or saved.
            Logger.debug(TAG, e);
        }
    }

    private Map<Long, UserProfile> fetchRemoteProfiles() throws NoUserLoggedInException, RestApiException {
        UserProfile loggedInUser = getLoggedInUser();
        if (loggedInUser != null) {
            RequestParams data = new RequestParams();
            data.put("page_size", "20");
            String usersUrl = getUsersUrl(loggedInUser);
            // Requests all pages of the user list, 20 entries per page, and returns the profiles
            // keyed by id.
            RestResponse<Map<Long, UserProfile>> restResponse = OkHttpRestApi.getInstance().getAllPages(new ProfilesMapResponse(), ProfilesMapResponse.class, usersUrl, data, true);
            return restResponse.getData();
        } else {
            throw new NoUserLoggedInException("Nobody logged in yet");
        }
    }

    private RestResponse<List<Avatar>> fetchAvatarList() throws RestApiException, NoUserLoggedInException {
        UserProfile loggedInUser = getLoggedInUser();
        // Avatars are looked up by the logged-in user's region only.
        return OkHttpRestApi.getInstance().getList(AvatarListResponse.class, getAvatarsUrl(loggedInUser), null);
    }

    @Override
    public UserProfile getAuthenticatedUser() throws NoAuthenticatedUserFoundException {
        // Returns the first profile, in the order the database lists them, that has a consumer id;
        // if none does, the method throws.
        List<UserProfile> userProfiles = getInstance().getProfiles();
        for (UserProfile profile : userProfiles) {
            if (profile.hasConsumerId()) {
                return profile;
            }
        }
        throw new NoAuthenticatedUserFoundException("No authenticated user found to download theme for!");
    }

    private void releaseHttpClients() {
        // Resets both the REST and the GraphQL client; called before requests made for a
        // particular profile or with a new consumer.
        Logger.debug(TAG, "Release previous http client");
        OkHttpRestApi.getInstance().resetClient();
        GraphQLClient.getInstance().resetClient();
    }

    @SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
    private class SimpleListResponse<T> {
        private List<T> list;

    }
}
