/*
 * Adds a day-based expiry to ConfigStore, so remote refreshes run only after the stored deadline
 * has passed, plus a typed lookup that rejects missing keys.
 */
package tv.fenlebex.library.managers.base;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.messages.DateUtils3;

public abstract class ExpiringConfigStore extends ConfigStore {

    private Date expiry;

    protected ExpiringConfigStore() {
        expiry = null;
    }

    /**
     * Rounds down to local midnight today, then adds days. Called at 15:30 with days=1, expiry is
     * 00:00 tomorrow; with days=0 it is today's midnight, already past, so the next refresh runs.
     */
    protected void expireInDays(int days) {
        Calendar expire = Calendar.getInstance();
        expire.set(Calendar.HOUR_OF_DAY, 0);
        expire.set(Calendar.MINUTE, 0);
        expire.set(Calendar.SECOND, 0);
        expire.set(Calendar.MILLISECOND, 0);
        expire.add(Calendar.DATE, days);
        expiry = expire.getTime();
    }

    private boolean isExpired() {
        // A null expiry, the initial state, counts as expired, so the first refresh always
        // fetches.
        return expiry == null || expiry.before(DateUtils3.now());
    }

    @Override
    protected void refreshRemote(String url, boolean override, boolean logJson, RefreshCallback callback) {
        // While the expiry is still in the future, nothing is fetched and the callback is never
        // invoked.
        if (isExpired()) {
            super.refreshRemote(url, override, logJson, callback);
        }
    }

    @Override
    protected void applyJson(String file, JSONObject json, boolean override, boolean logJson) {
        super.applyJson(file, json, override, logJson);
    }

    public <T> T get(Object key, Class<T> type) throws IllegalArgumentException {
        Object value = super.get(key);
        // Missing keys and keys mapped to null both throw; a value of another type makes type.cast
        // throw ClassCastException.
        if (value == null) throw new IllegalArgumentException("Key not exist!");
        return type.cast(value);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

}
