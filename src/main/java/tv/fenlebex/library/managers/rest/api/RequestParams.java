package tv.fenlebex.library.managers.rest.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.rest.api.interceptors.UrlEscaper;

/**
 * Used to construct the query parameters in a http request. First create the RequestParams
 * with the desired parameters (put) and then use the helper methods to retrieve the formatted string.
 */
public class RequestParams {

    private static final String TAG = RequestParams.class.getSimpleName();

    private HashMap<String, String> params = new HashMap<>();

    public void put(String name, String value) {
        add(name, value);
    }

    public void put(String name, int value) {
        add(name, String.valueOf(value));
    }

    public void put(String name, long value) {
        add(name, String.valueOf(value));
    }

    public void put(String name, boolean value) {
        add(name, String.valueOf(value));
    }

    /**
     * A null value is dropped with a warning, so an earlier value under that name stays. A
     * repeated name replaces the previous value.
     */
    private void add(String name, String value) {
        if (value == null) {
            Logger.warn("Won't add param " + name + " to request since value is null");
        } else {
            params.put(name, value);
        }
    }

    /**
     * Calling this will clear the internal list of parameters.
     */
    public RequestBody toFormBody() {
        // Entries are removed as they are copied, so a second call returns an empty body.
        FormBody.Builder formFields = new FormBody.Builder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = iterator.next();
            formFields.add(pair.getKey().toString(), pair.getValue().toString());
            iterator.remove();
        }
        return formFields.build();
    }

    /**
     * Calling this will clear the internal list of parameters.
     */
    public String toQueryString() {
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // The leading "?" is added only when there are parameters; an empty map gives "". Pairs
        // follow HashMap iteration order, not insertion order.
        StringBuilder query = (params.size() == 0 ? new StringBuilder() : new StringBuilder("?"));

        while (iterator.hasNext()) {
            Map.Entry pair = iterator.next();
            query.append(pair.getKey());
            query.append("=");
            // Only values are escaped; names are appended as given.
            query.append(UrlEscaper.escape(pair.getValue().toString()));
            // Removing each entry empties params, so a second call returns "".
            iterator.remove();
            if (iterator.hasNext()) {
                query.append("&");
            }
        }
        return query.toString();
    }
}
