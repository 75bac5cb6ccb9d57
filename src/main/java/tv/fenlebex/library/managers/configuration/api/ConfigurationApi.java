package tv.fenlebex.library.managers.configuration.api;

/**
 * Typed access to the app configuration (bundled JSON, local.* paths and server values).
 */
public interface ConfigurationApi {

    <T> T get(Object key, Class<T> type) throws IllegalArgumentException;

    boolean containsKey(Object key);

    void put(Object key, Object value);
}
