package tv.fenlebex.utils;

import android.content.Context;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.messages.PreferenceKey;

/**
 * Generic util class to access device specific properties like device type, rtl mode, first start
 */
public class DeviceUtils {

    /**
     * Constant; callers never see test mode.
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * @return true if unsupported, false otherwise
     */
    public static boolean isUnsupportedBuild() {
        // Always true, so isTablet() and isPhone() always return false and never call
        // readDeviceType().
        return true;
    }

    /**
     * @return true if the current device is a tablet.
     * False if it is not, or if it is an unsupported platform
     */
    public static boolean isTablet() {
        return !isUnsupportedBuild() && readDeviceType();
    }

    /**
     * @return true if the current device is a phone
     * False if it is not, or if it is an unsupported platform
     */
    public static boolean isPhone() {
        return !isUnsupportedBuild() && !readDeviceType();
    }

    /**
     * Returns FenlebexApplication.isPhone() and throws if it is still null.
     */
    private static boolean readDeviceType() {
        Boolean isPhone = FenlebexApplication.isPhone();
        if (isPhone == null) {
            throw new IllegalStateException("Fenlebex Application not ready yet to determine device type!");
        }
        return isPhone;
    }

    /**
     * @return true if the device is a set-top box: neither a tablet nor a phone
     */
    public static boolean isStb() {
        return !isTablet() && !isPhone();
    }

    /**
     * My Apps lists and launches the apps installed on the box, so only set-top-box builds have it.
     */
    public static boolean supportsMyApps() {
        return !isTablet() && !isPhone();
    }

    /**
     * Check if current layout mode is RTL or LTR
     *
     * @return true if RTL, false if LTR
     * @throws IllegalStateException if activity is not ready yet, and isRtl is not initialised
     */
    public static boolean isRtl() {
        // Throws until AbstractFragmentActivity has set the layout direction. NextShowImageView
        // calls this when its size changes.
        Boolean isRtl = AbstractFragmentActivity.getLayoutRtl();
        if (isRtl == null) {
            throw new IllegalStateException("AbstractFragmentActivity is not ready yet to determine RTL!");
        }
        return isRtl;
    }

    public static boolean isFirstStart(Context applicationContext) {
        // Reads the key that markFirstStart writes; markFirstStart always stores true.
        return SharedPreferenceStore.create().getBoolean(PreferenceKey.APPLICATION_FIRST_START.toString(), applicationContext);
    }

    public static void markFirstStart(Context applicationContext) {
        SharedPreferenceStore.create().putBoolean(true, PreferenceKey.APPLICATION_FIRST_START.toString(), applicationContext);
    }

    /**
     * True on screens of Android's "xlarge" size class.
     */
    public static boolean isExtraLargeScreen() {
        return screenSize() >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * True on screens of Android's "large" size class or bigger.
     */
    public static boolean isLargeScreen() {
        return screenSize() >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int screenSize() {
        return android.content.res.Resources.getSystem().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
