/*
 * Runs startup from the splash screen to the next screen. onStart checks the network, then starts
 * manager setup on a worker thread, or first offers Wi-Fi settings. When the managers report they
 * are initialized, it sets locale, font and device type and loads startup notifications. These are
 * shown one at a time, then an optional self-update check runs, and finally resetToLogin picks
 * login or main. A sharing link read from the launch intent is kept in sharingPageData and passed
 * to whichever screen opens next. pendingCount makes sure main opens only after its content load
 * finishes.
 */
package tv.fenlebex;

import app.AppConfigurator;
import app.login.LoginController;
import app.login.StartupNotification;
import app.update.UpdateChecker;
import app.update.UpdateListener;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;

import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.SessionTimer;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.utils.AbstractFragmentActivity;
import tv.fenlebex.utils.AndroidNotificator;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.fenlebex.utils.network.NetworkChecker;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SplashActivity extends AbstractFragmentActivity implements UpdateListener, LoginController.StartupCallback, EventListener {

    ProgressDialog progressDialog;
    Handler handler;

    /**
     * Counts down in openMainWhenReady, and main opens when it reaches 0. loadContentThenOpenMain
     * sets it to 1 first, so a single completion is enough.
     */
    private int pendingCount = 2;

    /**
     * Set before the worker thread starts, so a later onStart never starts manager setup a second
     * time.
     */
    private boolean managersStarted;

    /**
     * Stays null unless parseSharingUri recognizes the link. It is passed on as the "SHARING_PAGE"
     * extra.
     */
    SharingPageData sharingPageData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        handleSharingIntent();
    }

    /**
     * The intent's data URI takes priority. If there is none, the "sharing-page-uri" extra is
     * turned into a string and parsed instead.
     */
    private void handleSharingIntent() {
        Uri uri = getIntent().getData();

        Object uriExtra = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            uriExtra = getIntent().getExtras().get("sharing-page-uri");
        }

        if (uri != null) {
            parseSharingUri(uri);
        } else if (uriExtra != null) {
            if (uriExtra.toString() != null) {
                parseSharingUri(Uri.parse(uriExtra.toString()));
            }
        } else {
            Logger.debug("SplashActivity", "Sharing page not found");
        }

    }

    private void parseSharingUri(Uri uri) {

        Logger.debug("SplashActivity", "Received sharing page uri, parsing it...");

        // Path segments are read by position. For example, /content/content-info/movies/abc gives
        // section "content", page "content-info", type "movies" and key "abc".
        List<String> paths = uri.getPathSegments();
        String section = (paths != null && paths.size() >= 1) ? paths.get(0) : null;
        String page = (paths != null && paths.size() >= 2) ? paths.get(1) : null;
        String contentType = (paths != null && paths.size() >= 3) ? paths.get(2) : null;
        String pageKey = (paths != null && paths.size() >= 4) ? paths.get(3) : null;


        Logger.debug("SplashActivity", "sharing-page-uri Params: " + section + ", " + page + ", " + contentType + ", " + pageKey);

        // All four segments must be present. Any other section or page leaves sharingPageData
        // null.
        if (section != null && page != null && contentType != null && pageKey != null) {
            if (section.equalsIgnoreCase("content") && page.equalsIgnoreCase("content-info")) {
                if (contentType.equalsIgnoreCase("movies")) {
                    sharingPageData = new SharingPageData(PageSourceType.MOVIE, pageKey);
                } else if (contentType.equalsIgnoreCase("live-programs")) {
                    sharingPageData = new SharingPageData(PageSourceType.PROGRAM, pageKey);
                } else {
                    Logger.warn("SplashActivity", "Cannot display content, linked to sharing page, since third URL path param missmatches (" + contentType + ")");
                }
            }
            Logger.warn("SplashActivity", "Intercepted strange sharing page uri...");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start until the managers are started, including the return from the Wi-Fi
        // settings opened by the no-network dialog; a return from login or download starts
        // nothing again.
        if (managersStarted) {
            return;
        }
        // If offline, the dialog can lead here again later, either through the settings round trip
        // or through its No button.
        if (isOnline()) {
            Logger.debug("SplashActivity", "Device is online. Start initializing managers");
            startManagers();
        } else {
            Logger.debug("SplashActivity", "Device is offline. Show network settings dialog");
            showNoNetworkDialog();
        }
    }

    /**
     * Runs setup on a new thread so the splash screen stays responsive.
     */
    private void startManagers() {
        managersStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper, which Android requires before a Handler can be
                // created on that thread.
                Looper.prepare();
                Logger.debug("SplashActivity", "Initialize managers");
                checkVersionAndLog();
                // Registers before configure is called, so a MANAGERS_INITIALIZED event raised
                // during configuration still reaches this activity.
                EventBus.getInstance().register(SplashActivity.this, true, ManagerEvent.MANAGERS_INITIALIZED);
                AppConfigurator.configure(SplashActivity.this.getApplicationContext());
                setupCrashlytics();
            }
        }).start();
    }

    /**
     * Deletes the stored AppCache.data when the version code has changed since the last launch. On
     * first launch it only saves the code. Example: saved 41, now 42, so the file is deleted and
     * 42 is saved. If the version code cannot be read, nothing happens.
     */
    private void checkVersionAndLog() {
        Integer currentVersionCode = getVersionCode();

        if (currentVersionCode == null) {
            return;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp.contains("version_code")) {
                int lastVersionCode = sp.getInt("version_code", 0);
                Logger.debug("SplashActivity", "App version code: " + currentVersionCode);
                if (currentVersionCode != lastVersionCode) {
                    Logger.debug("SplashActivity", "App seems to be update since last launch, deleting persisted cache");
                    File cacheFile = new File(getFilesDir(), "AppCache.data");

                    if (cacheFile.exists() && cacheFile.delete()) {
                        Logger.debug("SplashActivity", "Cache file deleted!");
                    }
                    sp.edit().putInt("version_code", currentVersionCode).apply();
                }
            } else {
                sp.edit().putInt("version_code", currentVersionCode).apply();
            }
            Logger.debug("SplashActivity", "Application info: ");
            Logger.debug("SplashActivity", "ID: tv.example.stb");
            Logger.debug("SplashActivity", "Version name: 14.2-10-RC6_b259_10_07_2020");
            Logger.debug("SplashActivity", "Version code: " + currentVersionCode);
        }
    }

    /**
     * Returns null instead of throwing when the package lookup fails.
     */
    private Integer getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("SplashActivity", e.getMessage());
            return null;
        }
    }

    /**
     * Passes on the original data URI and any parsed sharing page. This activity does not call
     * finish here.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(getIntent().getData());
        intent.putExtra("SHARING_PAGE", sharingPageData);

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears pending handler messages and dismisses the dialog whenever the activity goes out of
     * view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The isFinishing check stops setup and the follow-up steps when the splash is already
     * closing. The layout direction is applied in a background task, and font, device type and
     * notification loading follow here. The notification loader reports back through onLoaded or
     * onError.
     */
    @Override
    public void onEventReceived(ManagerEvent event, Event data) {
        super.onEventReceived(event, data);

        Logger.debug("SplashActivity", "Received event " + event.name());

        switch (event) {
            case MANAGERS_INITIALIZED:
                if (isFinishing()) {
                    return;
                }

                new BackgroundTask<>(new Task<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        LocaleHelper.applyLayoutDirection(LocalizationManager.getInstance().getShortLanguage(), SplashActivity.this, false);

                        return true;
                    }
                }).execute();

                CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR)).setFontAttrId(R.attr.fontPath).build());

                // Starts as STB and is replaced only when one of the DeviceUtils checks returns
                // true.
                DeviceType deviceType = DeviceType.STB;

                if (DeviceUtils.isTablet()) {
                    deviceType = DeviceType.MOBILE_DEVICE;
                } else if (DeviceUtils.isPhone()) {
                    deviceType = DeviceType.TABLET;
                }

                DeviceManagerImpl.getInstance().setDeviceType(deviceType);

                LoginController.loadStartupNotifications(getApplicationContext(), this);

                break;
        }
    }

    /**
     * Called by UpdateChecker. A non-null value is treated as the package URL and given to
     * DownloadActivity under request code 1. Null goes straight to the login routing.
     */
    @Override
    public void onResult(String apkPath) {
        if (apkPath != null) {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("DOWNLOAD_URL", apkPath);
            startActivityForResult(intent, 1);
        } else {
            resetToLogin();
        }
    }

    /**
     * Only a cancel result continues to login. DownloadActivity sends a cancel when the signature
     * check fails or the install fails, and any other result leaves the flow waiting here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                resetToLogin();
            }
        }
    }

    public boolean isOnline() {
        return NetworkChecker.isOnline(this);
    }

    /**
     * Yes opens Wi-Fi settings. When the user comes back, onStart checks again because
     * managersStarted is still false. No starts the managers without a network.
     */
    public void showNoNetworkDialog() {

        if (this.isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(LocalizationManager.lookupTranslation(getApplicationContext(), TextKey.BEETV_NO_NETWORK_CONNECTION.getKey()));
        dialogBuilder.setMessage(LocalizationManager.lookupTranslation(getApplicationContext(), TextKey.BEETV_NO_NETWORK_CONNECTION_OPEN_SETTINGS.getKey()));

        dialogBuilder.setPositiveButton(LocalizationManager.lookupTranslation(getApplicationContext(), TextKey.BEETV_YES.getKey()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        dialogBuilder.setNegativeButton(LocalizationManager.lookupTranslation(getApplicationContext(), TextKey.BEETV_NO.getKey()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("SplashActivity", "User declined opening network settings. Proceeding with local autonomy mode.");
                startManagers();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onLoaded(List<StartupNotification> notifications) {
        if (notifications != null && notifications.size() > 0) {
            Logger.debug("SplashActivity", "Received list of startup notifications, size: " + notifications.size());
        } else {
            Logger.debug("SplashActivity", "No startup notifications to be displayed");
        }

        showStartupNotifications(notifications);
    }

    /**
     * Shows the first notification and, when its dialog is dismissed, calls itself again with the
     * rest of the list. A one-time, non-blocking notification that was already shown is skipped
     * without a dialog. Dismissing a blocking one marks it shown and closes the whole task, so the
     * flow never goes further. Example: for [A shown one-time, B blocking], A is skipped, B is
     * shown, and dismissing B closes the app. A null or empty list moves on to the update check.
     */
    public void showStartupNotifications(final List<StartupNotification> notifications) {
        int count = notifications != null ? notifications.size() : 0;

        if (count > 0) {
            final StartupNotification notification = notifications.get(0);
            Logger.warn("SplashActivity", "Display notification " + notification);

            if (notification.isBlocking() || !notification.isOneTime() || !notification.wasShown(this)) {
                String message = notification.getLocalizedContent().getMessage();

                Runnable runnable = null;

                if (notification.isBlocking()) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            notification.markAsShown(SplashActivity.this);
                            finishAffinity();
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            notification.markAsShown(SplashActivity.this);
                            if (notifications.size() > 1) {
                                showStartupNotifications(notifications.subList(1, notifications.size()));
                            } else {
                                showStartupNotifications(null);
                            }
                        }
                    };
                }

                MessageDialogFragment fragment = new MessageDialogFragment(message, runnable);
                fragment.show(getSupportFragmentManager(), "StartupNotificationDialog");
            } else {
                if (notifications.size() > 1) {
                    showStartupNotifications(notifications.subList(1, notifications.size()));
                } else {
                    showStartupNotifications(null);
                }
            }
        } else {
            Logger.debug("SplashActivity", "Startup notification list is empty. Check for application updates.");
            checkForAppUpdate();
        }
    }

    /**
     * A failed load is treated like an empty list, so startup is not blocked.
     */
    @Override
    public void onError() {
        Logger.warn("SplashActivity", "Failed to retrieve startup notification list");
        checkForAppUpdate();
    }

    /**
     * Starts the self update check when an update package location is configured,
     * otherwise continues with the user authentication check.
     */
    private void checkForAppUpdate() {

        // The self-update path runs only when DeviceUtils.isUnsupportedBuild() is true. Every
        // other case goes straight to the login routing.
        if (DeviceUtils.isUnsupportedBuild()) {
            // self update
            String packageUrl = getAppUpdatePackageUrl();

            if (packageUrl != null) {
                Logger.warn("SplashActivity", "Check for application updates.");
                new UpdateChecker(packageUrl, getApplicationContext(), this).execute();
            } else {
                Logger.debug("SplashActivity", "Application doesn't have self update. Check if any user authenticated.");
                resetToLogin();
            }
        } else {
            Logger.debug("SplashActivity", "Check if any user authenticated.");
            resetToLogin();
        }

    }

    /**
     * @return APP_UPDATE_PACKAGE_LOCATION value from configuration manager if it is an http location, otherwise null
     */
    private String getAppUpdatePackageUrl() {
        String packageUrl = ConfigurationManagerImpl.getInstance().get("local.APP_UPDATE_PACKAGE_LOCATION", String.class);

        // A substring test, so any value that contains "http" anywhere is accepted.
        if (packageUrl != null && packageUrl.length() > 0 && packageUrl.contains("http")) {
            return packageUrl;
        }

        return null;
    }

    /**
     * Decides the next screen. A stored auto-login user who can still log in gets content loaded
     * and then main. Every other case, including a failed lookup, opens login.
     */
    private void resetToLogin() {
        LoginController.hasAutoLoginUser(new RestCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {
                if (response) {


                    boolean isDvbSupported = GenericDvbManager.isDvbSupported();

                    if (isDvbSupported && ConfigurationManagerImpl.getInstance().get("local.IS_LOCAL_AUTONOMY", Boolean.class)) {
                        Long localAutonomyExpiryTime = SessionTimer.getAutonomyExpiry();

                        // The expiry is compared with the current epoch milliseconds. DVB is
                        // stopped only while the local autonomy period is still running.
                        if (localAutonomyExpiryTime != null && localAutonomyExpiryTime > System.currentTimeMillis()) {
                            GenericDvbManager.getInstance().stop();
                        }
                    }

                    if (LoginController.canAutoLogin()) {
                        loadContentThenOpenMain();
                    } else {
                        openLoginActivity();
                    }
                }
                else {
                    Logger.debug("SplashActivity", "No user logged in, opening login activity");
                    openLoginActivity();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                if (exception instanceof NoUserLoggedInException) {
                    Logger.debug("SplashActivity", "No user logged in, opening login activity");
                }

                openLoginActivity();
            }
        });
    }

    /**
     * Synchronized because content callbacks may arrive on other threads. The class is referred to
     * by name so the splash can be built without MainActivity's classes. NEW_TASK with CLEAR_TASK
     * replaces the task, which removes the splash screen.
     */
    synchronized private void openMainWhenReady() {
        pendingCount--;
        if (pendingCount == 0) {
            // Named, so the splash is built without the main screen's classes.
            Intent mainIntent = new Intent().setClassName(this, "tv.fenlebex.MainActivity");
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.setData(getIntent().getData());
            mainIntent.putExtra("SHARING_PAGE", sharingPageData);
            mainIntent.putExtra("IS_AUTHORIZATION", false);
            startActivity(mainIntent);
        }
    }

    /**
     * Fetches today's programs grouped by channel and sets up the notificator in the background.
     * Main opens on success or failure, and the returned Boolean is ignored.
     */
    private void loadContentThenOpenMain() {
        pendingCount = 1;

        RestCallback<Boolean> callback = new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                onContentLoaded(response);
            }

            @Override
            public void onFailure(Throwable exception) {
                openMainWhenReady();
            }

            public void onContentLoaded(Boolean response) {
                openMainWhenReady();
            }
        };

        BackgroundTask task = new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                EpgManager.getInstance().getProgramsGroupedByChannel(DateUtils3.today());

                AndroidNotificator.initialize();

                return true;
            }
        }, callback);

        task.execute();
    }

    /**
     * Adds device ID, device name and heap size to crash reports. Heap size is reported as "0 MB"
     * if the memory class cannot be read. Fabric not being ready shows up as an
     * IllegalStateException, which is only logged.
     */
    private void setupCrashlytics() {
        int memoryClass = 0;
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            memoryClass = am.getMemoryClass();
        } catch (Exception e) {
            Logger.debug("SplashActivity", "Exception while trying to get memory class", e);
        }

        try {
            Crashlytics.setString("Device UID", DeviceManagerImpl.getInstance().getDeviceUid());
            Crashlytics.setString("Device nice name", DeviceManagerImpl.getInstance().getDeviceName());
            Crashlytics.setString("Heap size", memoryClass + " MB");
            Logger.debug("SplashActivity", "Crashlytics parameters were set up");
        } catch (IllegalStateException e) {
            Logger.debug("SplashActivity", "Fabric not initialized", e);
        }
    }

    /**
     * Empty because this activity learns the download outcome through onActivityResult.
     */
    @Override
    public void onDownloadFinished(File file) {
    }

}
