package tv.fenlebex.library.managers.cache.api;

import tv.fenlebex.library.messages.CacheKey;

/**
 * Interface defines methods used to cache
 * key-value records with an specific expiration time and key prefix.
 *
 * Cache supports:
 *      1. Default expiration time for all records and
 *      2. Expiration time for records with specific prefix key
 */
public interface CacheApi {

    /**
     * Get a cache entry if it exists and it is not expired
     * @param prefix      given key prefix
     * @param key         given key
     * @param objectClass object class
     */
    <T> T get(CacheKey prefix, String key, Class<T> objectClass)
            throws IllegalArgumentException;

    /**
     * Get a cache entry if it exists
     * @param prefix      given key prefix
     * @param key         given key
     * @param objectClass object class
     * @param allowExpired true if expired entry will be returned, false otherwise
     */
    <T> T getAllowExpired(CacheKey prefix, String key, Class<T> objectClass, boolean allowExpired)
            throws IllegalArgumentException;
    /**
     * Remove all cache entries with the given key prefix
     * @param prefix   given key prefix
     */
    void removeGroup(CacheKey prefix);

    /**
     * Put a cache entry associated to the given prefix and the given key
     * @param prefix   given key prefix
     * @param key      given cache entry key
     * @param value    given value to cache
     */
    void put(CacheKey prefix, String key, Object value);

    /**
     * Put a cache entry associated to the given prefix and the given key and TTL
     * @param prefix   given key prefix
     * @param key      given cache entry key
     * @param value    given value to cache
     * @param ttlSeconds cache TTL in seconds
     */
    void putWithExpiry(CacheKey prefix, String key, Object value, int ttlSeconds);


    /**
     * Clear outdated EPG cache entries
     * @param forceAll if true, all EPG cache groups are removed
     */
    void clearCache(boolean forceAll);

    /**
     * Remove a cache entry associated to the given prefix and the given key
     * @param prefix   given key prefix
     * @param key      given cache entry key
     */
    void remove(CacheKey prefix, String key);

    /**
     * Get remaining cache TTL for cached object at specified key and group
     *
     * @param prefix cache group
     * @param key    cache key
     *
     * @return remaining TTL time, 0 if there is none
     */
    int getRemainingTtl(CacheKey prefix, String key);
}
