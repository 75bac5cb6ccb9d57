package tv.fenlebex.settings.item.menu;

/**
 * Determines the appropriate settings callback.
 */
public enum SettingsType {
    /**
     * Callback for 'About me' settings.
     */
    ABOUT_ME,
    /**
     * Callback for settings about users default settings.
     */
    DEFAULTS,
    /**
     * Callback for prepare channel category view.
     */
    CATEGORY_LIST,
    /**
     * Callback for pin change.
     */
    CHANGE_PIN,
    /**
     * Callback for parental pin change.
     */
    CHANGE_PARENTAL_PIN,
    /**
     * Callback for autologin settings.
     */
    AUTOLOGIN,
    /**
     * Callback for Authentication Pin change.
     */
    MY_AUTH_PIN,
    /**
     * Callback for add user profile.
     */
    ADD_USER,
    /**
     * Callback for user profile update.
     */
    USER,
    /**
     * Callback for device management.
     */
    MANAGE_DEVICES,
    /**
     * Callback for info details.
     */
    INFO,
    /**
     * Callback for restart STB.
     */
    RESTART,
    /**
     * Callback for scan settings.
     */
    SCAN,
    /**
     * Callback for privacy policy.
     */
    PRIVACY_POLICY
}
