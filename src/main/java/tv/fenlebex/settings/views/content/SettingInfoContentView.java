/*
 * Builds the information settings screen: a read-only list of system and account details, then two
 * action buttons. Values known at once, such as the package version name, OS release and serial,
 * go into PinSettingItem as plain strings. Values that need a manager call are wrapped in Task
 * objects, so the item runs them instead of this method. The direct lookups catch their own
 * exceptions, log them, and then either leave the item out or show "unknown", so a failing source
 * does not stop the list from being built. One button posts a test notification for the
 * earliest-starting program across all channels; the other marks every help section as not yet
 * shown.
 */
package tv.fenlebex.settings.views.content;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.messaging.client.MessagingClient;
import tv.fenlebex.library.managers.messaging.model.MessagingStatus;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.storage.api.PreferenceStore;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.settings.item.field.ButtonSettingItem;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.utils.AndroidNotificator;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Supplies its rows to the scrollable settings base class through getSettingItems; this class has
 * no state of its own.
 */
public class SettingInfoContentView extends AbstractSettingsScrollableContentView {
    public SettingInfoContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        // Items are appended in a fixed sequence, and the returned list keeps that sequence.
        final List<SettingItem> settings = new ArrayList<>();

        // One variable holds two values in turn: first the package version name, then the
        // middleware version from the REST client.
        String appBuild = "unknown";

        // If the package cannot be resolved, the app build row is left out entirely instead of
        // being shown as "unknown".
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appBuild = packageInfo.versionName;

            settings.add(
                    new PinSettingItem(
                            TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_APP_BUILD,
                            appBuild)
            );
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("SettingInfoContentView", e);
        }

        try {
            // The variable is overwritten with the REST client's version string; the catch below
            // resets it to "unknown", otherwise a failure here would show the package version name
            // under the middleware label.
            appBuild = OkHttpRestApi.getInstance().getApiVersion();
        } catch (Exception e) {
            Logger.error("SettingInfoContentView", e);
            appBuild = "unknown";
        }
        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_MW_VERSION,
                        appBuild
                )
        );

        String authenticatedUser = "unknown";
        // When nobody is logged in, the row is still added with "unknown", and only the exception
        // message is logged.
        try {
            authenticatedUser = UserManager
                    .getInstance()
                    .getLoggedInUser()
                    .getName();
        } catch (NoUserLoggedInException e) {
            Logger.error("SettingInfoContentView", e.getMessage());
        }

        settings.add(
                new PinSettingItem(
                    TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_CURRENT_USER,
                        authenticatedUser
                )
        );

        // The device UID is read inside a Task, so this method makes no device manager call for
        // it.
        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_DEVICE_UID,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                return DeviceManagerImpl.getInstance().getDeviceUid();
                            }
                        }
                )
        );

        // The three checks short-circuit left to right, so getInstance().isPlaying() is only
        // reached once DVB support is confirmed; if any check fails, both DVB rows are omitted.
        if (DeviceUtils.isUnsupportedBuild() && GenericDvbManager.isDvbSupported() &&
                GenericDvbManager.getInstance().isPlaying()) {

            // The value shown under this label is the id of the channel the DVB manager is
            // currently playing.
            settings.add(
                new PinSettingItem(
                    TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_STB_ID,
                    new Task<String>() {
                        @Override
                        public String run() throws Exception {
                            return GenericDvbManager.getInstance().getCurrentChannelId();
                        }
                    }
                )
            );

            // The value shown under this label is the DVB manager's current stream URL.
            settings.add(
                    new PinSettingItem(
                            TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_SMART_CARD_ID,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                return GenericDvbManager.getInstance().getCurrentStreamUrl();
                            }
                        }
                    )
                );
        } // end dvb

        // should display API version
        try {
            // The version is a short turned into text by String.valueOf, for example 3 becomes
            // "3"; if the call throws, this row is omitted rather than shown as "unknown".
            short apiVersion = OkHttpRestApi.getVersion();
            settings.add(new PinSettingItem(TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_API_VERSION, String.valueOf(apiVersion)));
        } catch (Exception e) {
            Logger.error("SettingInfoContentView", e);
        }

        // Platform constant, read directly with no error handling.
        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_OS_VERSION,
                        Build.VERSION.RELEASE
                )
        );

        settings.add(
                new PinSettingItem(
                    TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_MESSAGING_STATUS,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                MessagingStatus status = MessagingClient.getInstance().getStatus();
                                // The empty string is never returned, because every switch branch,
                                // including default, assigns a localized text.
                                String statusStr = "";

                                // Only STARTED and STARTING have their own text; every other
                                // status falls to the default branch and shows the stopped text.
                                switch (status) {
                                    case STARTED:
                                        statusStr = LocalizationManager.getInstance().get(
                                                TextKey.BEETV_SETTINGS_ITEM_MESSAGING_CLIENT_STARTED,
                                                String.class);
                                        break;
                                    case STARTING:
                                        statusStr = LocalizationManager.getInstance().get(
                                                TextKey.BEETV_SETTINGS_ITEM_MESSAGING_CLIENT_STARTING,
                                                String.class);
                                        break;
                                    default:
                                        statusStr = LocalizationManager.getInstance().get(
                                                TextKey.BEETV_SETTINGS_ITEM_MESSAGING_CLIENT_STOPPPED,
                                                String.class);
                                        break;
                                }

                                return statusStr;
                            }
                        }
                )
        );

        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_DEVICE_NAME,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                return DeviceManagerImpl.getInstance().getCurrentDevice().getName();
                            }
                        }

                )
        );

        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_AUTHENTICATION_TIME,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                // The authentication time is used as epoch milliseconds, wrapped
                                // in a Date and formatted with the localization manager's
                                // date-time format.
                                long authenticationTime = DeviceManagerImpl.getInstance()
                                        .getCurrentDevice()
                                        .getAuthenticationTime();

                                return LocalizationManager.getInstance()
                                        .formatDateTime(new Date(authenticationTime));
                            }
                        }

                )
        );

        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_PLAYER_NAME,
                        new Task<String>() {
                            @Override
                            public String run() throws Exception {
                                // The value shown under this label is the media URL reported by
                                // the media player manager.
                                return MediaPlayerManager.getInstance().getMediaUrl();
                            }
                        }

                )
        );

        String serial = "unknown";
        // Falls back to "unknown" only if reading the field throws; the error is logged and the
        // row is still added.
        try {
            serial = Build.SERIAL;
        } catch (Exception e) {
            Logger.error("SettingInfoContentView", e);
        }
        settings.add(
                new PinSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_DEVICE_SERIAL,
                        serial
                )
        );

        // Button that scans every channel's latest EPG program, picks the one with the earliest
        // start time and posts a notification offering to switch to it.
        settings.add(
                new ButtonSettingItem(
                        "Notifications",
                        TextKey.BEETV_ANDROID_NOTIFICATION_TEST,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The scan runs inside a BackgroundTask because it calls the EPG
                                // manager once per channel, and those calls can throw
                                // RestApiException; the result comes back to the RestCallback
                                // below.
                                BackgroundTask<Boolean> task = new BackgroundTask<>(new Task<Boolean>() {
                                    @Override
                                    public Boolean run() throws Exception {
                                        Logger.debug("SettingInfoContentView",
                                                "User is testing android notifications...");

                                        Program nextProgram = null;
                                        UserChannel nextChannel = null;

                                        // Each channel's exceptions are caught inside the loop
                                        // body, so a failing channel is logged and skipped while
                                        // the remaining channels are still checked.
                                        for (UserChannel channel : ChannelManagerImpl.getInstance().getChannelMap(false).values()) {
                                            try {
                                                Program program = EpgManager.getInstance().getLatestProgram(channel.getChannelId());
                                                // Keeps the program with the smallest start time:
                                                // with programs starting at 1000 and 500, the one at
                                                // 500 wins. The comparison is strict, so on equal
                                                // start times the channel seen first is kept.
                                                if (program != null && (nextProgram == null ||
                                                        nextProgram.getStartMillis() > program.getStartMillis())) {
                                                    nextChannel = channel;
                                                    nextProgram = program;
                                                }
                                            } catch (RestApiException e) {
                                                Logger.error(
                                                        "SettingInfoContentView",
                                                        "Exception while retriving next program on channel " + channel,
                                                        e
                                                );
                                            } catch (NoUserLoggedInException e) {
                                                Logger.error(
                                                        "SettingInfoContentView",
                                                        "NoUserLoggedInException while testing android notifications"
                                                );
                                            } catch (ProgramNotFoundException e) {
                                                Logger.debug("SettingInfoContentView", "cannot find next program on channel " + channel.getChannelName());
                                            } catch (ProgramDateLimitReachedException e) {
                                                Logger.debug("SettingInfoContentView", "ProgramDateLimitReachedException on channel " + channel.getChannelName());
                                            }
                                        }

                                        // Null means no channel gave a program; onSuccess treats
                                        // it the same as false.
                                        if (nextProgram == null) {
                                            return null;
                                        } else {
                                            AndroidNotificator.getInstance().postSwitchToProgramNowNotification(getContext(), nextProgram, nextChannel);
                                            return true;
                                        }
                                    }
                                }, new RestCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        // Null or false shows the not-found toast; true shows
                                        // nothing, because the notification has already been
                                        // posted.
                                        if(result == null || !result) {
                                            // The context is cast to Activity, so this view must
                                            // be hosted with an Activity as its context.
                                            ToastHelper.showCloseToast((Activity) getContext(), "Cannot find nearest program!");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable exception) {
                                        // Per-channel EPG errors never reach this point, because
                                        // the loop catches them; this toast covers failures the
                                        // task itself reports.
                                        ToastHelper.showCloseToast((Activity) getContext(), "Error fetching EPG or Channel info!");
                                    }
                                });
                                task.execute();
                            }
                        }
                )
        );

        // Button that resets the stored shown flag of every help section.
        settings.add(
                new ButtonSettingItem(
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_CLEAR_HELP,
                        TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_CLEAR,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The saved toast appears before the flags are written.
                                ToastHelper.showToast(
                                        getContext(),
                                        LocalizationManager.getInstance().
                                                get(
                                                        TextKey.BEETV_SAVED,
                                                        String.class
                                                )
                                );

                                PreferenceStore preferenceStore = SharedPreferenceStore.create();

                                // Each HelpSection gets its own key, the HELP_SCREEN_SHOWN prefix
                                // followed by the section's toString, set to false; because the
                                // loop walks values(), sections added to the enum are covered
                                // without changing this code.
                                for(HelpScreenLayout.HelpSection helpSection : HelpScreenLayout.HelpSection.values()) {
                                    // clean also from local storage
                                    preferenceStore.putBoolean(
                                            false,
                                            PreferenceKey.HELP_SCREEN_SHOWN + helpSection.toString(),
                                            getContext()
                                    );
                                }

                            }
                        }
                )
        );

        return settings;
    }
}
