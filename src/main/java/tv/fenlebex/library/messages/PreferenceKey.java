package tv.fenlebex.library.messages;

/**
 * Preference keys
 */

public enum PreferenceKey {

    /**
     * CAS card ID key
     */
    CAS_CARD_ID("CAS_CARD_ID"),

    /**
     * PLAY_CONFIG_MEDIA_RESOURCE_CONTENT_TYPE key
     */
    PLAY_CONFIG_MEDIA_RESOURCE_CONTENT_TYPE("PLAY_CONFIG_MEDIA_RESOURCE_CONTENT_TYPE"),

    /**
     * PLAY_CONFIG_CONTENT_ID key
     */
    PLAY_CONFIG_CONTENT_ID("PLAY_CONFIG_CONTENT_ID"),

    /**
     * PLAY_CONFIG_JUMP_TO_TIME key
     */
    PLAY_CONFIG_JUMP_TO_TIME("PLAY_CONFIG_JUMP_TO_TIME"),

    /**
     * PLAY_CONFIG_PLAY_REQUEST_TYPE key
     */
    PLAY_CONFIG_PLAY_REQUEST_TYPE("PLAY_CONFIG_PLAY_REQUEST_TYPE"),

    /**
     * The first DVB scan flag
     */
    DVB_SCAN_FIRST_TIME("DVB_SCAN_FIRST_TIME"),

    /**
     * The share button pressed key
     */
    SHARE_BUTTON_PRESSED_KEY("SHARE_BUTTON_PRESSED_KEY"),

    /**
     * The consumer key
     */
    CONSUMER_KEY("CONSUMER_KEY"),

    /**
     * The consumer secret key
     */
    CONSUMER_SECRET_KEY("CONSUMER_SECRET_KEY"),

    /**
     * The token key
     */
    TOKEN_KEY("TOKEN_KEY"),

    /**
     * The token secret key
     */
    TOKEN_SECRET_KEY("TOKEN_SECRET_KEY"),

    /**
     * DVB NIT version number
     */
    DVB_NIT_VERSION("DVB_NIT_VERSION"),

    /**
     * Audio Level
     */
    AUDIO_LEVEL("AUDIO_LEVEL"),

    /**
     * The current selected channel
     */
    CURRENT_CHANNEL("CURRENT_CHANNEL"),

    /**
     * The current selected category
     */
    CURRENT_CATEGORY("CURRENT_CATEGORY"),

    /**
     * The previously selected channel
     */
    PREVIOUS_CHANNEL("PREVIOUS_CHANNEL"),

    /**
     * The previously selected category
     */
    PREVIOUS_CATEGORY("PREVIOUS_CATEGORY"),


    /**
     * User for automatic login
     */
    AUTO_LOGIN_USER("AUTO_LOGIN_USER"),

    /**
     * Known users
     */
    USERS("USERS"),

    /**
     * Currently logged-in user
     */
    CURRENT_LOGGED_USER("CURRENT_LOGGED_USER"),

    /**
     * Help Screen has been shown
     */
    HELP_SCREEN_SHOWN("HELP_SCREEN_SHOWN"),

    /**
     * Registration Screen has been shown
     */
    REGISTRATION_SCREEN_SHOWN("REGISTRATION_SCREEN_SHOWN"),

    /**
     * Application is first time started
     */
    APPLICATION_FIRST_START("APPLICATION_FIRST_START"),

    /**
     * DEFAULT_EPG_CATEGORY_INDEX
     */
    DEFAULT_EPG_CATEGORY_INDEX("DEFAULT_EPG_CATEGORY_INDEX"),

    /**
     * WAS_LANGUAGE_CHANGED
     */
    WAS_LANGUAGE_CHANGED("WAS_LANGUAGE_CHANGED");

    /**
     * Holds the persisted key text separately from the constant name. Every current value equals
     * its constant's name, so renaming a constant keeps the same key text only if this string is
     * left unchanged.
     */
    private String stringVal;

    PreferenceKey(String stringVal) {
        this.stringVal = stringVal;
    }

    /**
     * Overridden so toString() and string concatenation yield stringVal rather than name(). Both
     * give the same text today.
     */
    @Override
    public String toString() {
        return stringVal;
    }
}
