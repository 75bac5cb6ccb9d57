// Stand-in for the hidden platform installer's callback android.content.pm.OnInstalledPackaged
// (a silent-install helper of privileged firmware, not in the SDK and not served by any registry).
package android.content.pm;

public interface OnInstalledPackaged {
    /** returnCode 1 is success (PackageManager.INSTALL_SUCCEEDED). */
    void packageInstalled(String packageName, int returnCode);
}
