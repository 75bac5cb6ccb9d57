/*
 * Keeps one shared key-value configuration that survives restarts. initialize restores the object
 * saved under "configurationManager.data" or creates an empty one, then merges in the bundled raw
 * JSON resource with a block of local REST path templates appended. The instance subscribes to
 * USER_LOGGED_IN, so each login runs refreshFromServer, which builds the configuration URL from
 * two stored keys and the user's region and hands the instance itself to refreshRemote as the
 * callback argument. Every put and both callbacks write the whole store back to the same file, and
 * onFinished also broadcasts CONFIGURATION_REFRESHED. Readers use get, which throws on a missing
 * key instead of returning null.
 */
package tv.fenlebex.library.managers.configuration.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.fenlebex.library.R;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.managers.base.ConfigStore;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.initialization.api.InitializationApi;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;

/**
 * Process-wide configuration store. It is restored from "configurationManager.data", completed with
 * the bundled JSON at start-up, and refreshed from the server after each login.
 */
public class ConfigurationManagerImpl extends ConfigStore implements ConfigurationApi, EventListener, RefreshCallback {

    private static final String TAG = "ConfigurationManager";

    /**
     * The single shared store. initialize may fill it with the object read from storage instead of
     * a new one. It is only assigned while still null, so once set it is never replaced, and later
     * calls to initialize do nothing.
     */
    private static ConfigurationManagerImpl instance;

    private ConfigurationManagerImpl() {
    }

    /**
     * Copies the stream into memory in 16 KB chunks until read returns -1, so the whole resource
     * is held at once. It does not close the stream; readLocalConfiguration does that in its
     * finally block.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 16;
        byte[] buffer = new byte[bufferSize];

        int len;
        while (-1 != (len = inputStream.read(buffer, 0, buffer.length))) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * Does nothing once an instance exists. A persisted store is reused first; the local JSON then
     * adds only the keys not stored yet, so what the user typed and the server sent stay.
     */
    public static void initialize() {
        if (instance == null) {
            Logger.info(TAG, "Configuration manager not initialized... " +
                    "Initialization is now in progress...!!!");
            // Null means nothing was saved yet, and a fresh empty store is made below. The cast
            // requires the saved object to be of this class.
            Object persisted = loadFromStorage("configurationManager.data");

            if (persisted != null) {
                instance = (ConfigurationManagerImpl) persisted;
            } else {
                instance = new ConfigurationManagerImpl();
            }

            // Subscribes the instance to USER_LOGGED_IN only, which onEventReceived turns into a
            // server refresh.
            EventBus.getInstance().register(instance, new ManagerEvent[]{ManagerEvent.USER_LOGGED_IN});

            try {
                // If getting the context or reading the resource throws, the exception is caught
                // below and the local JSON is not merged.
                InitializationApi im = InitializationManager.getInstance();
                Context context = im.getContext();

                // load local configuration.json
                String jsonData = ConfigurationManagerImpl.readLocalConfiguration(context);

                // The instance is passed as its own callback argument, so the merge's completion
                // is handled by this class's onFinished or onSucceeded.
                instance.refreshFromJson(null, jsonData, false, true, instance);
            } catch (Exception e) {
                // A failure here is only logged. instance is already set, so the store keeps
                // whatever was restored, and later initialize calls will not retry the local
                // merge.
                Logger.error(TAG, "Initialize configuration manager from " +
                        "local json file failed: ", e);
            }
        }
    }

    /**
     * Reads the raw resource as UTF-8 and splices extra pairs into its top-level object. It cuts
     * the text at the last '}' and appends a string that starts with a comma and ends with its own
     * '}'. For a resource ending in {"a":"b"}, the result is
     * {"a":"b","local.OAUTH_REQUEST_TOKEN_PATH": ... } with a single closing brace. If the text
     * has no '}', lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException. Read
     * and decoding errors surface as IOException.
     */
    public static String readLocalConfiguration(Context context) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(R.raw.configuration_json);
        byte[] configurationFile;
        try {
            configurationFile = readStream(inputStream);
        } finally {
            // Closed in finally so the resource handle is released even when reading throws.
            inputStream.close();
        }
        String jsonData = new String(configurationFile, "UTF-8");

        // local REST path entries, appended before the closing brace of the raw JSON
        String paths = ",\"local.OAUTH_REQUEST_TOKEN_PATH\": \"/restapi/oauth/request_token\",\"local.OAUTH_ACCESS_TOKEN_PATH\": \"/restapi/oauth/access_token\",\"local.OAUTH_AUTHORIZE_PATH\": \"/restapi/oauth/authorize\",\"local.CONFIGURATION_URL\": \"/restapi/rest/{regionId}/system/configuration\",\"local.LOCALIZATION_URL\": \"/restapi/rest/system/translations/{languageShortLabel}\",\"local.USER_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/{targetUserId}\",\"local.USERS_URL\": \"/restapi/rest/{regionId}/{userId}/profiles\",\"local.AVATARS_URL\": \"/restapi/rest/{regionId}/avatars\",\"local.VALIDATE_ACCESS_URL\": \"/restapi/rest/{regionId}/{userId}/validate-access\",\"local.CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/channels\",\"local.MOSAIC_CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/channel-mosaics\",\"local.CATEGORIES_LIST_URL\": \"/restapi/rest/{regionId}/channels/categories\",\"local.USER_CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channel-changes\",\"local.USER_CHANNEL_CHANGE_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channel-changes/{channelId}\",\"local.USER_CATEGORIES_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/categories\",\"local.TOP_PLAYED_CHANNELS_URL\": \"/restapi/statistics/{regionId}/live/channels\",\"local.USER_LICENSES_URL\": \"/restapi/rest/{regionId}/{userId}/access/features\",\"local.SAVE_USER_CHANNEL_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/categories/{channelCategoryId}\",\"local.DEVICE_REMOVE_URL\": \"/restapi/rest/{regionId}/{userId}/devices/{deviceId}\",\"local.PROMOTIONS_LIST_URL\": \"/restapi/rest/{regionId}/promotions\",\"local.EPG_LIST_URL\": \"/restapi/rest/{regionId}/tvprogram\",\"local.PROGRAM_DETAILS_URL\": \"/restapi/rest/{regionId}/tvprogram/{programId}\",\"local.TIMESHIFT_RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/timeshift\",\"local.RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings\",\"local.RECOMENDATIONS_URL\": \"/restapi/rest/{regionId}/{userId}/system-recommendations/tv\",\"local.QUOTA_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/quota\",\"local.MESSAGING_OPTIONS_URL\": \"/pn/options\",\"local.DEVICE_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/devices\",\"local.COMMAND_INVOKE_URL\": \"/restapi/rest/{regionId}/{userId}/stb/invoke\",\"local.DELETE_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/id-{recordingId}\",\"local.STOP_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/id-{recordingId}/stop\",\"local.SERIES_RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series\",\"local.SUSPEND_OR_RESUME_SERIES_RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series/set-recording\",\"local.ADOPT_SERIES_EPISODE_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series/adopt-episode\",\"local.DELETE_SERIES_EPISODE_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series/id-{recordingId}\",\"local.SEARCH_URL\": \"/restapi/rest/{regionId}/{userId}/search\",\"local.REMINDERS_URL\": \"/restapi/rest/{regionId}/{userId}/tvprogram/reminders\",\"local.REMINDERS_PROGRAM_URL\": \"/restapi/rest/{regionId}/{userId}/tvprogram/reminders/{programId}\",\"local.MEDIA_BOOKMARKS_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks\",\"local.MEDIA_FAVOURITES_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/favourites/{contentMediaId}\",\"local.MEDIA_BOOKMARK_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks/{contentMediaId}\",\"local.MEDIA_BOOKMARK_DELETE_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks/{contentMediaId}/{offset}\",\"local.RECORDING_BOOKMARKS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks\",\"local.RECORDING_BOOKMARK_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks/{recordingId}\",\"local.RECORDING_BOOKMARK_DELETE_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks/{recordingId}/{offset}\",\"local.REQUEST_DRM_GRANT_URL\": \"/restapi/rest/{regionId}/{userId}/{deviceUid}/access/drm/{drmClientId}\",\"local.ACTIVE_SUBSCRIPTIONS_URL\": \"/restapi/rest/{regionId}/{userId}/store/active-subscriptions\",\"local.ACTIVE_SUBSCRIPTION_URL\": \"/restapi/rest/{regionId}/{userId}/store/active-subscriptions/{activeSubscriptionId}\",\"local.SUBSCRIPTIONS_URL\": \"/restapi/rest/{regionId}/store/subscriptions\",\"local.PURCHASED_PRODUCTS_URL\": \"/restapi/rest/{regionId}/{userId}/store/purchased-products\",\"local.VISIBLE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/visible-products\",\"local.AVAILABLE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/subscriptions/{subscriptionId}/products\",\"local.STATISTICS_URL\": \"/restapi/statistics/{regionId}/{userId}/events\",\"local.STORE_CATEGORIES_URL\": \"/restapi/rest/{regionId}/store/categories\",\"local.CONTENT_INFO_URL\": \"/restapi/rest/{regionId}/content/info\",\"local.CONTENT_MEDIA_URL\": \"/restapi/rest/{regionId}/content/media\",\"local.PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/products\",\"local.SYSTEM_PRODUCT_RECOMMENDATIONS_URL\": \"/restapi/stag/{regionId}/{userId}/system-recommendations/products\",\"local.USER_FAVORITE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/{userId}/store/products/favourite\",\"local.ADVERTISING_BLOCKS_URL\": \"/restapi/rest/{regionId}/target-advertising/blocks\",\"local.ADVERTISING_ADS_URL\": \"/restapi/rest/{regionId}/target-advertising/ads\",\"local.USER_HIDDEN_CHANNELS_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/hidden/{targetUserId}\",\"local.CONTENT_INFO_STATISTICS_URL\": \"/restapi/stag/{regionId}/content/content-infos\",\"local.VISIBLE_PRODUCTS_STATISTICS_URL\": \"/restapi/stag/{regionId}/store/visible-products\",\"local.MR_ORCHESTRATION_URL\": \"/restapi/rest/{regionId}/{userId}/content/mr-orchestration\"}";
        return jsonData.substring(0, jsonData.lastIndexOf("}")) + paths;
    }

    /**
     * Runs initialize lazily on first use. initialize assigns instance before the local merge that
     * can fail, so a failed merge still leaves a store to return.
     */
    public static ConfigurationApi getInstance() {
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    @Override
    public void put(Object key, Object value) {
        // Every write saves the whole store to "configurationManager.data", so a run of puts costs
        // one save per key.
        super.put(key, value);
        save();
    }

    @Override
    public <T> T get(Object key, Class<T> type) throws IllegalArgumentException {
        // A key mapped to null counts as missing, so both cases throw IllegalArgumentException. A
        // value of another class makes type.cast throw ClassCastException.
        Object data = super.get(key);

        if (data == null) {
            throw new IllegalArgumentException("Key not exist! Key = " + key);
        }

        return type.cast(data);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    /**
     * Writes this object under the same name that initialize reads, so the next start restores it.
     */
    protected void save() {
        saveToStorage(this, "configurationManager.data");
    }

    @Override
    public void onFinished() {
        // If saving throws, the error is only logged and CONFIGURATION_REFRESHED is not
        // dispatched. Listeners are therefore told only after the store was written.
        try {
            save();
            EventBus.getInstance().dispatch(ManagerEvent.CONFIGURATION_REFRESHED);
        } catch (Exception e) {
            Logger.error(TAG, "Exception when try to save " +
                    "configuration changes: ", e);
        }
    }

    @Override
    public void onSucceeded() {
        try {
            // Saves like onFinished but dispatches no event.
            save();
        } catch (Exception e) {
            Logger.error(TAG, "Exception when try to save " +
                    "configuration changes: ", e);
        }
    }

    public void refreshFromServer() {
        UserProfile user = null;

        // A failure to get the user is logged and leaves user null, which leads to the
        // IllegalStateException below.
        try {
            user = UserManager.getInstance().getLoggedInUser();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (user != null && containsKey("local.MIDDLEWARE_ADDRESS") &&
                containsKey("local.CONFIGURATION_URL")) {
            // For region 7, the address followed by /restapi/rest/{regionId}/system/configuration
            // becomes the address followed by /restapi/rest/7/system/configuration. Only
            // {regionId} is replaced.
            String url = get("local.MIDDLEWARE_ADDRESS", String.class) + get("local.CONFIGURATION_URL", String.class);
            url = url.replace("{regionId}", String.valueOf(user.getRegionId()));

            // The instance is handed over as the callback argument, as in initialize, so
            // completion goes to onFinished or onSucceeded.
            instance.refreshRemote(url, true, true, instance);
        } else {
            throw new IllegalStateException("Logged in user is null or wrong url!!");
        }
    }

    @Override
    public void onEventReceived(ManagerEvent managerEvent, Event event) {
        // Any exception from the refresh is logged here and not passed back to the event bus. This
        // includes the IllegalStateException for a missing user or URL keys.
        if (managerEvent == ManagerEvent.USER_LOGGED_IN) {
            try {
                refreshFromServer();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }
}
