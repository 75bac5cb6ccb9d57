/*
 * Parses the feature-licence JSON object into a map from LicenseType to its flag and hands that
 * map out as the cache object. Keys must match the enum names exactly, case included, because
 * valueOf is case-sensitive.
 */
package tv.fenlebex.library.managers.license.impl.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tv.fenlebex.library.components.api.DefaultMapInterface;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.license.api.LicenseType;

/**
 * The access/features answer: {"VOD": true, "EPG": false, ...}. Names that are no LicenseType are
 * skipped.
 */
public class LicenseResponse implements DefaultMapInterface {

    /**
     * Filled only by createFromJsonObject, which never clears it, so a second parse adds to and
     * overwrites the entries of the first.
     */
    private final Map<LicenseType, Boolean> licenses = new HashMap<>();

    @Override
    public void createFromJsonObject(String json) throws MethodNotSupportedException {
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                LicenseType type;
                try {
                    type = LicenseType.valueOf(key);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // getBoolean accepts a boolean or the strings "true" and "false"; any other value
                // throws a JSONException, which aborts the parse and leaves the entries put so far
                // in the map.
                licenses.put(type, object.getBoolean(key));
            }
        } catch (JSONException e) {
            // The cause is attached through initCause because the exception is built here with a
            // message only.
            MethodNotSupportedException error = new MethodNotSupportedException("Licence answer is no JSON object");
            error.initCause(e);
            throw error;
        }
    }

    @Override
    public Object getCacheObject() {
        return licenses;
    }
}
