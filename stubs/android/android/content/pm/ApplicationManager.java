// Stand-in for the hidden platform installer android.content.pm.ApplicationManager (a silent-install
// helper of privileged firmware, not in the SDK and not served by any registry). Here it reads the
// archive's package name through the PackageManager and reports the result to the callback:
// 1 (INSTALL_SUCCEEDED) for a readable archive, -2 (INSTALL_FAILED_INVALID_APK) otherwise. The
// archives it was given are kept, so a run can see what would have been installed.
package android.content.pm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationManager {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;

    private static final List<File> installed = new ArrayList<>();

    private final Context context;
    private OnInstalledPackaged onInstalledPackaged;

    public ApplicationManager(Context context) {
        this.context = context;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    public void installPackage(File apkFile) {
        PackageInfo info = apkFile == null ? null
                : context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        String packageName = info != null ? info.packageName : null;
        int code = info != null ? INSTALL_SUCCEEDED : INSTALL_FAILED_INVALID_APK;
        if (code == INSTALL_SUCCEEDED) {
            synchronized (installed) {
                installed.add(apkFile);
            }
        }
        if (onInstalledPackaged != null) {
            onInstalledPackaged.packageInstalled(packageName, code);
        }
    }

    public static List<File> getInstalledArchives() {
        synchronized (installed) {
            return new ArrayList<>(installed);
        }
    }
}
