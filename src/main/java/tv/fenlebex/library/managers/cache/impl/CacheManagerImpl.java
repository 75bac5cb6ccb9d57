/*
 * Keeps an in-memory key-value cache in which entries expire after a lifetime set per key prefix,
 * and prunes EPG entries on a background timer. Entries live in two concurrent maps that share one
 * composite key, "PREFIX_key": one map holds values and the other holds expiry dates, and put,
 * remove and removeGroup change both together. Per-prefix lifetimes in seconds sit in the
 * inherited ConfigStore and are loaded at init from a bundled JSON resource, with this class
 * passed as the refresh callback. Its onSucceeded raises the EPG programs lifetime to at least the
 * middleware EPG one. init may reuse a saved instance from storage, then schedules a repeating
 * clearCache(false) on a dedicated handler thread.
 */
package tv.fenlebex.library.managers.cache.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import tv.fenlebex.library.R;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.cache.api.CacheApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.managers.base.ConfigStore;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

/**
 * Implementation of {@link CacheApi}
 */
public class CacheManagerImpl extends ConfigStore
        implements CacheApi, RefreshCallback {
    /**
     * Set once by init(); getInstance() calls init() while it is still null, so the first access
     * loads storage and schedules cleanup.
     */
    private static CacheManagerImpl instance;
    private static final String TAG = CacheManagerImpl.class.getSimpleName();
    /**
     * Expiry date per composite key; a key that is missing here is never treated as expired by
     * isExpired.
     */
    private final Map<String, Date> expiryTimes;
    /**
     * Cached values per composite key, and the only map contains() looks at. ConcurrentHashMap
     * lets the cleanup thread iterate while other threads put, and it rejects null values with
     * NullPointerException.
     */
    private final Map<String, Object> values2;

    /**
     * Task which runs a cache cleanup and notifies its listener when it is done;
     * scheduled every {@code local.AUTOMATIC_CACHE_CLEANUP_MIN_TIMER} minutes
     */
    private static class CleanupTask implements Runnable {
        interface CleanupListener {
            void onCleanupComplete();
        }

        CleanupListener listener;

        CleanupTask(CleanupListener listener) {
            this.listener = listener;
        }

        public void run() {
            Logger.debug(TAG, "Interval cache cleanup started!");

            try {
                CacheManagerImpl.getInstance().clearCache(false);
            } catch (Exception e) {
                Logger.error(TAG, e);
            } finally {
                // Called in finally so the next run is queued even when clearCache throws;
                // otherwise one failure would stop all later cleanups.
                listener.onCleanupComplete();
            }
        }
    }

    private CacheManagerImpl() {
        expiryTimes = new ConcurrentHashMap<>();
        values2 = new ConcurrentHashMap<>();
    }

    /**
     * Initialization of {@link CacheManagerImpl}
     */
    public static synchronized void init() {
        if (instance == null) {
            Logger.debug(TAG, "Cache manager not initialized... Initialization is now in progress...!!!");

            // When storage yields a saved object it is cast and reused as is, entries included;
            // otherwise an empty manager is created.
            Object cachedInstance = loadFromStorage("AppCache.data");

            if (cachedInstance != null) {
                Logger.debug(TAG, "Inited from file");
                instance = (CacheManagerImpl) cachedInstance;
            } else {
                Logger.debug(TAG, "Cannot init from file, creating new manager");
                instance = new CacheManagerImpl();
            }

            // Lifetimes from the bundled JSON are applied to either instance; an IOException is
            // only logged, so the instance keeps whatever lifetimes it already had.
            try (InputStream stream = InitializationManager
                    .getInstance()
                    .getContext()
                    .getResources()
                    .openRawResource(R.raw.cache_expiry_times_json)) {
                instance.refreshFromJson(null, DateUtils2.readStream(stream), true, true, instance);
            } catch (IOException e) {
                Logger.error(TAG, "Initialize cache manager from local json file failed: ", e);
            }

            instance.logCacheSize();
            // Scheduling sits inside the null check, so repeated init() calls never start a second
            // timer thread.
            instance.scheduleCleanup();
        }
    }

    private void scheduleCleanup() {
        // The setting is read as minutes and turned into milliseconds: a value of 30 gives
        // 1,800,000 ms between runs.
        final long automaticCleanupInterval = TimeUnit.MINUTES.toMillis(
                ConfigurationManagerImpl.getInstance().get("local.AUTOMATIC_CACHE_CLEANUP_MIN_TIMER",
                        Integer.class));

        HandlerThread handlerThread = new HandlerThread("HandlerThread2");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());


        /* Restart cleanup process after the last cleanup task is finished */
        CleanupTask.CleanupListener cleanupListener = new CleanupTask.CleanupListener() {
            @Override
            public void onCleanupComplete() {
                Log.d(TAG, "onCleanComplete: Cache cleanup complete");

                // Each run is queued only after the previous one finishes, so the interval counts
                // from the end of a cleanup and runs never overlap on this thread.
                handler.postDelayed(new CleanupTask(this), automaticCleanupInterval);
                Log.d(TAG, "onCleanComplete: Restart Cache Cleanup Process");
            }
        };

        // The first run waits one full interval after init.
        handler.postDelayed(new CleanupTask(cleanupListener), automaticCleanupInterval);
    }

    private void logCacheSize() {
        Logger.info(TAG, "Print cache size DISABLED");
    }

    /**
     * @return {@link CacheApi} instance
     */
    public static synchronized CacheApi getInstance() {
        if (instance == null) {
            init();
        }

        return instance;
    }

    @Override
    public void put(CacheKey prefix, String key, Object value) {
        // Removing first drops any earlier expiry stored under the same composite key; then both
        // maps receive the new pair.
        remove(prefix, key);
        final String realKey = buildKey(prefix, key);
        values2.put(realKey, value);
        // The lifetime comes from the prefix's configured seconds, with the fallbacks in
        // getExpirationSeconds.
        expiryTimes.put(realKey, computeExpiryDate(prefix));
        onEntryStored(prefix);
    }

    @Override
    public void putWithExpiry(CacheKey prefix, String key, Object value, int ttlSeconds) {
        remove(prefix, key);
        final String realKey = buildKey(prefix, key);
        values2.put(realKey, value);
        // This skips the per-prefix setting and the 10-second floor, so a negative ttlSeconds
        // stores an entry that get already treats as expired.
        expiryTimes.put(realKey, DateUtils3.add(DateUtils3.now(), Calendar.SECOND, ttlSeconds));
        onEntryStored(prefix);
    }

    @Override
    public void remove(CacheKey prefix, String key) {
        final String realKey = buildKey(prefix, key);
        values2.remove(realKey);
        expiryTimes.remove(realKey);
    }

    /**
     * Computes expiry date of an record from given expiration seconds
     * @param prefix    given prefix of the record
     * @return computed Date object
     */
    private Date computeExpiryDate(CacheKey prefix) {
        return DateUtils3.add(DateUtils3.now(), Calendar.SECOND, getExpirationSeconds(prefix));
    }

    /**
     * Computes expiration seconds for an prefixed entry
     * @param prefix given entry prefixed
     * @return computed expiration seconds
     */
    private int getExpirationSeconds(CacheKey prefix) {
        // Starts at -1 so that a prefix with no configured value falls through to the default
        // check below.
        int expirationSeconds = -1;
        if (super.containsKey(prefix.toString())) {
            expirationSeconds = getStored(prefix.toString(), Integer.class);
        }

        // Any value under 10, missing ones included, is replaced by the DEFAULT prefix's value; if
        // DEFAULT itself is not stored, getStored throws IllegalArgumentException.
        if (expirationSeconds < 10) {
            Logger.error(TAG,
                    "Expiration time for key " + prefix + " does not exist or is to small. " +
                            "Setting expiration time for " + CacheKey.DEFAULT + " key.");
            expirationSeconds = getStored(CacheKey.DEFAULT.toString(), Integer.class);
        }

        // Floor of 10 seconds: for example, a prefix value of 5 and a DEFAULT of 3 end at 10.
        if (expirationSeconds < 10) {
            Logger.error(TAG, "Expiration time for key " + CacheKey.DEFAULT +
                    " is to small. " +
                    "Setting expiration time on 10 seconds.");
            expirationSeconds = 10;
        }

        return expirationSeconds;
    }


    @Override
    public <T> T get(CacheKey prefix, String key, Class<T> objectClass) {
        final String realKey = buildKey(prefix, key);

        // Expired entries stay in both maps; get only hides and logs them, and removal is left to
        // clearCache, remove or put. objectClass.cast throws ClassCastException when the stored
        // value has another type.
        if (contains(prefix, key) && !isExpired(realKey)) {
            return objectClass.cast(values2.get(realKey));
        } else if (contains(prefix, key)) {
            Logger.debug(TAG, prefix + " @ " + key + " has expired, expiry date :" +
                    expiryTimes.get(realKey));
        }

        return null;
    }

    @Override
    public <T> T getAllowExpired(CacheKey prefix, String key, Class<T> objectClass, boolean allowExpired)
            throws IllegalArgumentException {
        final String realKey = buildKey(prefix, key);

        // With allowExpired true, a stale value is still returned as long as it is present.
        if (contains(prefix, key) && (allowExpired || !isExpired(realKey))) {
            return objectClass.cast(values2.get(realKey));
        }

        return null;
    }

    /**
     * Checks if the cache contains the associated entry with the given prefix and the given key
     * @param prefix   given key prefix
     * @param key      given cache entry key
     * @return true if the cache contains the given entry, false otherwise
     */
    public boolean contains(CacheKey prefix, String key) {
        final String realKey = buildKey(prefix, key);
        return values2.containsKey(realKey);
    }

    /**
     * Remove all entries whose key starts with the given prefix
     * @param prefix given entry prefix
     */
    @Override
    public void removeGroup(CacheKey prefix) {
        // Matching is on the text of the composite key, so any key whose text begins with this
        // prefix's name goes, including keys of another prefix whose name starts with it.
        Iterator<String> it = values2.keySet().iterator();
        while (it.hasNext()) {
            String current = it.next();
            if (current.startsWith(prefix.toString())) {
                it.remove();
                // Removing through the iterator and from the expiry map together keeps the two
                // maps aligned.
                expiryTimes.remove(current);
            }
        }
    }

    @Override
    public synchronized void clearCache(boolean forceAll) {
        Logger.debug(TAG, "clearCache, clear all? " + (forceAll ? "YES" : "NO"));
        // A forced clear drops every entry of the three EPG groups, whatever their expiry.
        if (forceAll) {
            removeGroup(CacheKey.MW_EPG);
            removeGroup(CacheKey.DVB_EPG);
            removeGroup(CacheKey.EPG_PROGRAMS);
        } else {
            long count = 0;
            // Iterates expiry dates, so a value without an expiry entry is never visited; the
            // ConcurrentHashMap iterator tolerates removals and concurrent puts.
            for (Iterator<Map.Entry<String, Date>> it = expiryTimes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Date> record = it.next();

                // Uses contains rather than startsWith, so the group name may appear anywhere in
                // the composite key.
                if (record.getKey().contains(CacheKey.EPG_PROGRAMS.toString())) {
                    Program program = (Program) values2.get(record.getKey());
                    int maxDaysOffset =
                            ConfigurationManagerImpl
                                    .getInstance()
                                    .get("epg.client.MAX_DAYS_OFFSET", Integer.class);
                    // Programs are removed by their distance from today, not by expiry: both start
                    // and end must be more than MAX_DAYS_OFFSET days away by
                    // DateUtils3.daysBetween. With 7, a program from 10 to 9 days ago goes, while
                    // one from 8 to 6 days ago stays.
                    if (program != null && Math.abs(DateUtils3.daysBetween(DateUtils3.now(),
                            program.getStartDate()))
                            > maxDaysOffset
                            &&
                            Math.abs(DateUtils3.daysBetween(DateUtils3.now(),
                                    program.getEndDate()))
                                    > maxDaysOffset) {
                        values2.remove(record.getKey());
                        it.remove();
                        Log.d(TAG, "clearCache: REMOVE: " + program);
                        // Only program removals are counted, so the logged total leaves out MW and
                        // DVB entries.
                        ++count;
                    }
                }

                // Middleware and DVB EPG entries, by contrast, are removed only once their expiry
                // date has passed.
                if (record.getKey().contains(CacheKey.MW_EPG.toString()) &&
                        isExpired(record.getKey())) {
                    values2.remove(record.getKey());
                    it.remove();
                }

                if (record.getKey().contains(CacheKey.DVB_EPG.toString()) &&
                        isExpired(record.getKey())) {
                    values2.remove(record.getKey());
                    it.remove();
                }
            }

            Logger.info(TAG, "Removed " + count + " expired cache entries");
        }
    }

    @Override
    public void clear() {
        Logger.debug(TAG, "clear");
        expiryTimes.clear();
        values2.clear();
    }

    /**
     * Checks if the entry with the given key is expired
     * @param realKey given key
     * @return true if the entry is expired, false otherwise
     */
    private boolean isExpired(String realKey) {
        // Strictly before now: an entry whose expiry equals the current time still counts as
        // fresh.
        return expiryTimes.containsKey(realKey) &&
                expiryTimes.get(realKey).before(DateUtils3.now());
    }

    @Override
    public void onSucceeded() {
        // Both lookups pass through the fallbacks, so each value is at least 10.
        Integer epgProgramsExpirationSeconds = getExpirationSeconds(CacheKey.EPG_PROGRAMS);
        Integer mwEpgExpirationSeconds = getExpirationSeconds(CacheKey.MW_EPG);

        // For example, EPG programs at 60 and middleware EPG at 300 stores 300 for EPG programs,
        // so program entries never get a shorter lifetime than middleware EPG entries.
        if (epgProgramsExpirationSeconds < mwEpgExpirationSeconds) {
            Logger.info(TAG, "Expiration time for key " + CacheKey.EPG_PROGRAMS +
                    " is smaller then expiration time for key " + CacheKey.MW_EPG +
                    ". Setting expiration time to key " + CacheKey.MW_EPG + ".");

            epgProgramsExpirationSeconds = mwEpgExpirationSeconds;
        }

        // Writes into the inherited store, so later put calls with EPG_PROGRAMS pick up the
        // adjusted lifetime.
        super.put(CacheKey.EPG_PROGRAMS.toString(), epgProgramsExpirationSeconds);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public int getRemainingTtl(CacheKey prefix, String key) {
        final String realKey = buildKey(prefix, key);
        Date expDate = expiryTimes.get(realKey);
        if (expDate == null) {
            return 0;
        }

        // An expiry 90 seconds ahead gives 90; a past expiry gives a negative count, which is
        // clamped to 0 below, the same result as a missing key.
        int ttl = Seconds.secondsBetween(DateTime.now(), new DateTime(expDate)).getSeconds();

        return ttl < 0 ? 0 : ttl;
    }

    /**
     * @param prefix given entry prefix
     * @param key    given entry key
     * @return a virtual key formed from the prefix and key
     */
    private String buildKey(CacheKey prefix, String key) {
        // A prefix whose text is P with key 42 gives P_42, which is why removeGroup can match on
        // the prefix text.
        return prefix.toString() + "_" + key;
    }

    /**
     * Get stored object from config store
     * @param key key of object
     * @return stored object
     * @throws IllegalArgumentException if the key does not exist
     */
    private <T> T getStored(Object key, Class<T> classOfInstance) throws IllegalArgumentException {
        // A stored null and a missing key both end in IllegalArgumentException, so callers never
        // receive null from here.
        Object stored = super.get(key);
        if (stored == null) {
            throw new IllegalArgumentException("Key not exist! Key = " + key);
        }

        return classOfInstance.cast(stored);
    }

    private void onEntryStored(CacheKey prefix) {
    }
}
