package tv.fenlebex.library.managers.configuration.api;

/**
 * A job is switched off by the configuration.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
