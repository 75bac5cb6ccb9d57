package tv.fenlebex.library.managers.device.api;

/**
 * Kind of a device of the user's device list, as the middleware names it.
 */
public enum DeviceType {
    STB,
    ANDROID_STB,
    ANDROID_TABLET,
    ANDROID_PHONE,
    IPHONE,
    CHROMECAST;

    /**
     * The type whose toString() is the given text, or null.
     */
    public static DeviceType fromString(String name) {
        for (DeviceType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
