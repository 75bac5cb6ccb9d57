/*
 * Holds configuration values in one key-value map that subclasses fill from a remote JSON
 * endpoint, from a JSON string or from persistent storage. Both refresh paths parse text into a
 * JSONObject and pass it to applyJson, which hands the map and the overwrite and logJson flags to
 * DateUtils2.fillMap. Failures are logged, not thrown. Loading and saving to storage are separate
 * helpers keyed by file name.
 */
package tv.fenlebex.library.managers.base;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.storage.impl.PersistentStorage;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.Logger;

public abstract class ConfigStore implements Serializable {
    /**
     * Every accessor treats a null map as empty, and writers recreate it when needed, so reads
     * never throw when the map is null.
     */
    private Map<Object, Object> values;

    protected ConfigStore() {
        values = new HashMap<Object, Object>();
    }

    public Object get(Object key) {
        if (values == null) return null;
        return values.get(key);
    }

    public void put(Object key, Object value) {
        if (values == null)
            values = new HashMap<Object, Object>();
        values.put(key, value);
    }

    public boolean containsKey(Object key) {
        if (values == null) return false;
        return values.containsKey(key);
    }


    protected void clear() {
        if (values == null) return;
        values.clear();
    }

    /**
     * Returns null on any failure, with the error logged; fileName serves as the storage key.
     */
    protected static Object loadFromStorage(String fileName) {
        Object result = null;

        try {
            Logger.debug("DefaultManager", "Initialization from storage!!!");
            // Any exception from the storage layer is caught below, so callers get null and must
            // check for it before casting.
            result = PersistentStorage.getInstance().loadObject(fileName);
        } catch (Exception e) {
            Logger.error("DefaultManager", "Initialization from storage failed: " + e.getMessage());
        }

        return result;
    }


    protected void refreshRemote(String url, boolean overwrite, boolean logJson, RefreshCallback callback) {
        try {
            // A failed request or a non-JSON body throws before applyJson runs, which leaves the
            // values unchanged; file is passed as null on this path.
            RestResponse2 response = OkHttpRestApi.getInstance().get6(url);
            JSONObject json = new JSONObject(response.getBody());

            applyJson(null, json, overwrite, logJson);
        } catch (Exception ex) {
            Logger.error("DefaultManager", "Exception occurred in refresh configuration: ", ex);
        }

        // Runs after both success and failure, so the caller always hears back once per call.
        callback.onFinished();
    }

    protected void refreshFromJson(String file, String json, boolean overwrite, boolean logJson, RefreshCallback callback) {
        try {
            Logger.info("DefaultManager", "Refresh configuration from local json!!!");

            JSONObject jsonObject = new JSONObject(json);

            applyJson(file, jsonObject, overwrite, logJson);

            // Reached as soon as the string parses. applyJson logs its own failures, so a fill
            // error still counts as success, while a parse error skips the callback entirely.
            callback.onSucceeded();

        } catch (Exception ex) {
            Logger.error("DefaultManager", "Initialization from local json: ", ex);
        }
    }

    protected void applyJson(String file, JSONObject json, boolean overwrite, boolean logJson) {
        try {
            if (values == null)
                values = new HashMap<Object, Object>();

            DateUtils2.fillMap(values, json, file, overwrite, logJson);
        } catch (Exception ex) {
            Logger.error("DefaultManager", "Exception occurred in parsing json: ", ex);
        }
    }

    /**
     * Synchronized on this instance so saves through the same store do not overlap; exceptions
     * other than IOException and OutOfMemoryError propagate to the caller.
     */
    protected synchronized void saveToStorage(Object object, String fileName) {
        try {
            PersistentStorage.getInstance().saveObject(object, fileName);
        } catch (IOException ex) {
            Logger.error("DefaultManager", ex);
        } catch (OutOfMemoryError mem_ex) {
            Logger.error("DefaultManager", mem_ex);
        }
    }
}
