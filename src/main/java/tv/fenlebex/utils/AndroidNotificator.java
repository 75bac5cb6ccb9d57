/*
 * Turns EPG reminders into Android system notifications. It listens on the event bus for reminder,
 * login and resume events and keeps pending reminder notifications in a static map keyed by
 * "REMINDER_" plus the program id. rescheduleAll sets one RTC_WAKEUP alarm per future entry; each
 * alarm is a broadcast back to this same receiver. onReceive rebuilds the notification from the
 * broadcast's bundle, adds a play-on-phone action and up to three Chromecast and three STB cast
 * actions, and hands it to displayNotification. displayNotification loads the image in the
 * background and posts the result. postSwitchToProgramNowNotification skips the alarm step and
 * displays at once. initialize must run first, because it sets the static context that the alarm
 * helpers use.
 */
package tv.fenlebex.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tv.fenlebex.broadcast.NotificationActionReceiver;
import tv.fenlebex.broadcast.NotificationActionStartChannelPlayoutOnOtherDevice;
import tv.fenlebex.broadcast.NotificationActionStartChannelPlayoutOnPhone;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ReminderEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class AndroidNotificator extends BroadcastReceiver implements EventListener {
    /**
     * Set by initialize and used by the alarm and intent helpers; it must be non-null before any
     * of them runs.
     */
    private static Context context;
    private static AndroidNotificator instance;
    /**
     * Reminders waiting for their alarm, keyed by notification key. It is guarded by locking on
     * AndroidNotificator.class, the same monitor that the static synchronized rescheduleAll takes.
     */
    private static HashMap<String, SerializableNotification> pendingNotifications;
    /**
     * Keys of the alarms set by the last rescheduleAll. cancelAllAlarms rebuilds a matching
     * PendingIntent for each key.
     */
    private static ArrayList<String> scheduledIds = new ArrayList<>();

    /**
     * The full set of events this receiver subscribes to in initialize.
     */
    private static final ManagerEvent[] notificationEvents = new ManagerEvent[] { ManagerEvent.REMINDER_ADDED,
        ManagerEvent.REMINDER_REMOVED,
        ManagerEvent.USER_LOGGED_IN,
        ManagerEvent.USER_LOGGED_OUT,
        ManagerEvent.APPLICATION_RESUMED };

    /**
     * Repeated calls keep the existing instance and map, but they re-read the context and register
     * again.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new AndroidNotificator();
        }
        if (pendingNotifications == null) {
            pendingNotifications = new HashMap<>();
        }

        // On an unsupported build no events are subscribed, so no reminders are ever added or
        // scheduled.
        boolean shouldRun = !DeviceUtils.isUnsupportedBuild();
        context = InitializationManager.getInstance().getContext();

        Logger.debug("AndroidNotificator", "Initializing, notificator is " + (shouldRun ? "ENABLED" : "DISABLEd"));
        if (shouldRun) {
            EventBus.getInstance().register(instance, notificationEvents);
        }
    }

    /**
     * When the instance is created here, initialize sees it as non-null and keeps it rather than
     * building another.
     */
    public static AndroidNotificator getInstance() {
        if (instance == null) {
            instance = new AndroidNotificator();
            initialize();
        }
        return instance;
    }

    /**
     * Shows a notification. The image is fetched off the calling thread, and building and posting
     * happen in the callback.
     */
    private static void displayNotification(final DisplayableNotification notification) {
        if (notification == null) {
            Logger.error("AndroidNotificator", "Cannot display notification: notification object == null");
            return;
        }
        synchronized (AndroidNotificator.class) {
            // Removal happens before the build check, so a triggered reminder leaves the pending
            // map even when it is then not shown.
            pendingNotifications.remove(notification.getNotificationKey());
        }
        if (DeviceUtils.isUnsupportedBuild()) {
            Logger.info("AndroidNotificator", "Wont display notification: Notifications disabled on STB device!");
            return;
        }
        Logger.debug("AndroidNotificator", "Displaying notification " + notification.getText());

        // Network image loading runs in a background task; any failure is logged and yields a null
        // bitmap.
        new BackgroundTask<Bitmap>(new Task<Bitmap>() {
            @Override
            public Bitmap run() throws Exception {
                Bitmap bitmap = null;
                //load bitmap
                if (notification.getImageUrl() != null) {
                    try {
                        URL url = new URL(UrlResolver.resolveUrl(notification.getImageUrl()));
                        InputStream input = url.openConnection().getInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                    } catch (Exception e) {
                        Logger.error("AndroidNotificator", e);
                    }
                }

                return bitmap;
            }
        }, new RestCallback<Bitmap>() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap == null) {
                    // Falls back to the themed placeholder; this can still be null, so the code
                    // below checks for it.
                    bitmap = ThemeManager.getInstance().getThemedImage(ImageType.PLACEHOLDER).getBitmap();
                }
                // Scales so the shorter side becomes 290. For a 580x290 image the ratio is 2,
                // giving 580x290; for 200x400 the ratio is 0.5, giving 290x580. A missing bitmap
                // uses ratio 1.
                final float bitmapRatio = bitmap == null ? 1 : (float) bitmap.getWidth() / (float) bitmap.getHeight();
                int scaledHeight = 290;
                int scaledWidth;
                if (bitmapRatio > 1) {
                    scaledWidth = (int) (290 * bitmapRatio);
                }
                else {
                    scaledHeight = (int) (290 / bitmapRatio);
                    scaledWidth = 290;
                }

                Bitmap scaledBitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                NotificationManagerCompat notificationManager;
                try {
                    final Context context = InitializationManager.getInstance().getContext();
                    notificationManager = NotificationManagerCompat.from(context);
                    final ArrayList<NotificationCompat.Action> actions = notification.getActions();
                    // The WearableExtender carries the actions and the background image.
                    NotificationCompat.WearableExtender notificationStyle = new NotificationCompat.WearableExtender();
                    for (NotificationCompat.Action action : actions) {
                        notificationStyle.addAction(action);
                    }
                    if (scaledBitmap != null) {
                        notificationStyle.setBackground(scaledBitmap);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(notification.getIconId())
                        .setContentTitle(notification.getTitle())
                        .setLargeIcon(scaledBitmap)
                        .setContentText(notification.getText())
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setLights(4, 1500, 1500)
                        .setVibrate(new long[]{ 0, 500, 50, 300 })
                        .setOnlyAlertOnce(false)
                        .setChannelId(context.getResources().getString(R.string.app_name))
                        .extend(notificationStyle);
                    if (notification.getIntent() != null) {
                        builder.setContentIntent(notification.getIntent());
                    }
                    // The id is a random int from 0 to 99 and is unrelated to the notification
                    // key, so a later post that draws the same id replaces the one already shown.
                    notificationManager.notify((int)(Math.random() * 100), builder.build());
                } catch (Exception e) {
                    Logger.error("AndroidNotificator", e);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.error("AndroidNotificator", e);
            }
        }).execute();
    }

    /**
     * Removes the reminder from the pending map and cancels its alarm. The key is built with the
     * same "REMINDER_" prefix as addReminder; no reschedule follows.
     */
    private void cancelReminder(String programId) {
        String id = "REMINDER_" + programId;
        synchronized (AndroidNotificator.class) {
            if (pendingNotifications != null && pendingNotifications.containsKey(id)) {
                Logger.debug("AndroidNotificator", "Removing scheduled notification for reminder on program " + programId);
                pendingNotifications.remove(id);
            }
        }
        // Runs even if the key was not pending, since an alarm may already be set from an earlier
        // rescheduleAll.
        cancelAlarm(id);
    }

    /**
     * Builds the same action set that onReceive builds for a reminder, but posts immediately with
     * no alarm.
     */
    public void postSwitchToProgramNowNotification(Context context, Program program, UserChannel channel) throws RestApiException, NoUserLoggedInException {
        Logger.debug("AndroidNotificator", "postSwitchToProgramNowNotification called for program " + program.getTitle() + " on channel " + channel.getChannelName());
        ArrayList<CastDevice2> targetDevices = new ArrayList<>();
        ArrayList<CastDevice2> availableDevices = (ArrayList<CastDevice2>) DeviceManagerImpl.getInstance().getDevices(DeviceTypeMask.STB.value() | DeviceTypeMask.ANDROID_STB.value() | DeviceTypeMask.CAST.value());
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        // Keeps at most three Chromecast and three STB devices. ANDROID_STB devices are requested
        // but get no action, because only the CHROMECAST and STB types are matched.
        int chromecastCount = 0;
        int stbCount = 0;
        for (CastDevice2 device : availableDevices) {
            if ((device.getDeviceType() == DeviceType.CHROMECAST) && chromecastCount < 3) {
                chromecastCount++;
                targetDevices.add(device);
            }
            else if ((device.getDeviceType() == DeviceType.STB) && stbCount < 3) {
                stbCount++;
                targetDevices.add(device);
            }
        }

        // The play-on-phone action is always the first action, and its PendingIntent also becomes
        // the tap action for the notification.
        Intent baseNotificationActionIntent = NotificationActionReceiver.createIntent(context);
        NotificationActionStartChannelPlayoutOnPhone locallyStartChannelPlayoutNotificationAction = new NotificationActionStartChannelPlayoutOnPhone(program.getChannelId());
        Intent locallyStartChannelPlayoutIntent = locallyStartChannelPlayoutNotificationAction.toIntent(baseNotificationActionIntent);
        PendingIntent pendingBroadcastIntentLocal = NotificationActionReceiver.createPendingIntent(context, locallyStartChannelPlayoutIntent);
        NotificationCompat.Action mainAction = new NotificationCompat.Action.Builder(R.drawable.common_full_open_on_phone, locallyStartChannelPlayoutNotificationAction.getActionText(), pendingBroadcastIntentLocal).build();
        actions.add(mainAction);

        if (targetDevices.size() > 0) {
            for (CastDevice2 device : targetDevices) {
                Intent baseBackgroundNotificationActionIntent = NotificationActionReceiver.createIntent(context);
                NotificationActionStartChannelPlayoutOnOtherDevice startChannelPlayoutNotificationAction = new NotificationActionStartChannelPlayoutOnOtherDevice(program.getChannelId(), device.getDeviceType(), device.getId(), device.getName());
                Intent startChannelPlayoutIntent = startChannelPlayoutNotificationAction.toIntent(baseBackgroundNotificationActionIntent);
                PendingIntent pendingBroadcastIntent = NotificationActionReceiver.createPendingIntent(context, startChannelPlayoutIntent);
                NotificationCompat.Action action;
                if (device.getDeviceType() == DeviceType.CHROMECAST) {
                    action = NotificationActionReceiver.buildAction(R.drawable.chromecast, startChannelPlayoutNotificationAction, pendingBroadcastIntent);
                }
                else {
                    action = NotificationActionReceiver.buildAction(R.drawable.device_icon_stb, startChannelPlayoutNotificationAction, pendingBroadcastIntent);
                }
                actions.add(action);
            }
        }
        // Integer division truncates, so a start 90 s away gives 1 and a start 30 s away gives 0.
        // Zero or a negative value (a program already started) selects the "now" text.
        long minutesUntilStart = (program.getStartMillis() - DateUtils3.currentTimeMillis()) / 1000 / 60;
        String text;
        if (minutesUntilStart <= 0) {
            text = LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_NOTIFICATION_PROGRAM_NOW, String.class).replace("%CHANNEL_TITLE%", channel.getChannelName());
        } else {
            text = LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_NOTIFICATION_PROGRAM, String.class).replace("%CHANNEL_TITLE%", channel.getChannelName()).replaceAll("%OFFSET_MINUTES%", String.valueOf(minutesUntilStart));
        }
        // The "PROGRAM_SWITCH_" key is never in the pending map, so the removal in
        // displayNotification does nothing for it.
        DisplayableNotification notification = new DisplayableNotification("PROGRAM_SWITCH_" + program.getProgramId(), R.drawable.notification_icon_small,
            ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()), text, UrlResolver.resolveUrl(program.getImageUrl()), actions, pendingBroadcastIntentLocal);
        displayNotification(notification);
    }

    /**
     * Stores a reminder in the pending map without setting an alarm; the callers run rescheduleAll
     * afterwards.
     */
    private void addReminder(Reminder reminder, Program program, UserChannel channel) throws RestApiException, NoUserLoggedInException {
        int reminderOffsetMinutes = UserManager.getInstance().getLoggedInUser().getAutoReminderTime();
        // The trigger time is the program start minus the user's auto-reminder offset: a start at
        // 20:00 with offset 5 gives 19:55. The product is computed in int, which stays exact for
        // offsets up to 35791 minutes.
        long nextStartTime = reminder.getStartTime() - (reminderOffsetMinutes * 60 * 1000);
        String text;
        // A trigger time already past gets the "now" text. rescheduleAll later drops it if it is
        // still earlier than its own now, so it is not shown.
        if (nextStartTime <= DateUtils3.currentTimeMillis()) {
            text = LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_NOTIFICATION_PROGRAM_NOW, String.class).replace("%CHANNEL_TITLE%", channel.getChannelName());
        } else {
            text = LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_NOTIFICATION_PROGRAM, String.class).replace("%CHANNEL_TITLE%", channel.getChannelName()).replaceAll("%OFFSET_MINUTES%", String.valueOf(reminderOffsetMinutes));
        }
        final String imageUrl = UrlResolver.resolveUrl(program.getImageUrl());
        SerializableNotification notification = new SerializableNotification("REMINDER_" + reminder.getProgramId(), R.drawable.notification_icon_small,
            ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()), text, program.getChannelId(), nextStartTime, imageUrl);
        synchronized (AndroidNotificator.class) {
            if (pendingNotifications == null) {
                pendingNotifications = new HashMap<>();
            }
            // put replaces any entry for the same program, so a repeated REMINDER_ADDED leaves one
            // reminder.
            pendingNotifications.put(notification.getNotificationKey(), notification);
        }
    }

    /**
     * Rebuilds all alarms from the pending map in four steps: cancel every recorded alarm, sort by
     * trigger time, drop expired entries, then set an alarm for each remaining entry.
     */
    private static synchronized void rescheduleAll() {
        long now = DateUtils3.currentTimeMillis();

        //cancel previously scheduled
        cancelAllAlarms();

        //sort
        ArrayList<SerializableNotification> notificationList = new ArrayList<>(pendingNotifications.values());
        SerializableNotification[] notifications = new SerializableNotification[notificationList.size()];
        notificationList.toArray(notifications);
        // Bubble sort, ascending by trigger time: triggers 30, 10, 20 become 10, 20, 30 after two
        // passes. The order only affects the order of scheduling and logging.
        for (int j = 0; j < notifications.length - 1; j++) {
            for (int i = 0; i < notifications.length - j - 1; i++) {
                if (notifications[i].getTriggerAtTime() > notifications[i+1].getTriggerAtTime()) {
                    SerializableNotification swap = notifications[i];
                    notifications[i] = notifications[i+1];
                    notifications[i+1] = swap;
                }
            }
        }

        //calculate currently enqueued
        ArrayList<String> removeFromPending = new ArrayList<>();
        ArrayList<SerializableNotification> stillPending = new ArrayList<>();
        if (notifications.length > 0) {
            for (int i = 0; i < notifications.length; i++) {
                Logger.debug("AndroidNotificator", "inspecting " + notifications[i].toString());

                // Only strictly earlier times count as expired; an entry due exactly now is still
                // scheduled.
                if (notifications[i].getTriggerAtTime() < now) {
                    removeFromPending.add(notifications[i].getNotificationKey());
                } else {
                    stillPending.add(notifications[i]);
                }
            }
        }

        for (String key : removeFromPending) {
            Logger.debug("AndroidNotificator", "Removing notification since it expired: " + pendingNotifications.get(key).getText());
            pendingNotifications.remove(key);
            // The expired key is removed from the map and its alarm is also cancelled.
            cancelAlarm(key);
        }

        for(SerializableNotification notification : stillPending) {
            //(re)schedule
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = createTriggerIntentWithBundle(notification.getNotificationKey(), notification);
            Long scheduledTime = notification.getTriggerAtTime();
            Logger.debug("AndroidNotificator", "Scheduling notification display (title: " + notification.getText() + ", triggered at " + LocalizationManager.getInstance().formatDateTime(new Date(scheduledTime)) + ")");
            // RTC_WAKEUP wakes the device at wall-clock time. AlarmManager.set is inexact on newer
            // Android, so delivery may be deferred.
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime, alarmIntent);
            // Recording the key lets the next cancelAllAlarms find this alarm.
            scheduledIds.add(notification.getNotificationKey());
        }
        Logger.debug("AndroidNotificator", String.format("Scheduled %d notifications", stillPending.size()));
    }

    /**
     * Builds an intent with the same component, action and request code as the scheduling intent
     * but with no extras. PendingIntent matching ignores extras, so this identifies the alarm for
     * cancel. The request code is the key's hashCode, so keys with equal hashes share one slot.
     */
    private static PendingIntent createTriggerIntent(String notificationKey) {
        Intent broadcastIntent = new Intent(context, AndroidNotificator.class);
        broadcastIntent.setAction("tv.fenlebex.utils.AndroidNotificator.trigger");
        return PendingIntent.getBroadcast(context, notificationKey.hashCode(), broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent createTriggerIntentWithBundle(String notificationKey, SerializableNotification notification) {
        Intent broadcastIntent = new Intent(context, AndroidNotificator.class);
        broadcastIntent.setAction("tv.fenlebex.utils.AndroidNotificator.trigger");
        // The serialized notification travels in the extras so onReceive can rebuild it without
        // the pending map.
        broadcastIntent.putExtra("bundle", notification.getBundle());
        return PendingIntent.getBroadcast(context, notificationKey.hashCode(), broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Cancels the alarm of every key recorded in scheduledIds, then empties the list. A null list
     * is replaced with an empty one.
     */
    private static void cancelAllAlarms() {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (scheduledIds != null && scheduledIds.size() > 0) {
            Logger.debug("AndroidNotificator", "Canceling all alarms...");
            for (int i = 0; i < scheduledIds.size(); i++) {
                Logger.debug("AndroidNotificator", "Cancel notification alarm " + i);
                PendingIntent alarmIntent = createTriggerIntent(scheduledIds.get(i));
                alarmManager.cancel(alarmIntent);
            }
        } else {
            Logger.debug("AndroidNotificator", "No alarms to cancel...");
        }
        if (scheduledIds != null) {
            scheduledIds.clear();
        } else {
            scheduledIds = new ArrayList<>();
        }
    }

    private static void cancelAlarm(String alarmId) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Logger.debug("AndroidNotificator", "Cancel notification alarm " + alarmId);
        PendingIntent alarmIntent = createTriggerIntent(alarmId);
        alarmManager.cancel(alarmIntent);
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event payload) {
        Logger.debug("AndroidNotificator", "onEventReceived: " + event);
        // Adds the reminder and then rebuilds every alarm. Any lookup or scheduling failure is
        // logged and the event is dropped.
        if (event == ManagerEvent.REMINDER_ADDED) {
            ReminderEvent eventReminderAdded = (ReminderEvent) payload;
            try {
                addReminder(
                    EpgManager.getInstance().getReminder(eventReminderAdded.getProgramId()),
                    EpgManager.getInstance().getProgram(eventReminderAdded.getProgramId()),
                    ChannelManagerImpl.getInstance().getChannel(eventReminderAdded.getChannelId())
                );
                rescheduleAll();
            } catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        } else if (event == ManagerEvent.REMINDER_REMOVED) {
            ReminderEvent eventReminderRemoved = (ReminderEvent) payload;
            try {
                // Removal cancels only this one alarm; the other scheduled alarms stay as they
                // are.
                cancelReminder(eventReminderRemoved.getProgramId());
            } catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        } else if (event == ManagerEvent.USER_LOGGED_IN || event == ManagerEvent.APPLICATION_RESUMED) {
            //cancel all previously set
            try {
                // Login and resume fully rebuild the state: the old alarms are cancelled and the
                // map is replaced with reminders freshly fetched from EpgManager.
                cancelAllAlarms();
                pendingNotifications = new HashMap<>();

                //fetch all new and schedule
                ArrayList<Reminder> reminders = (ArrayList<Reminder>) EpgManager.getInstance().getReminders();
                // If any lookup throws, the loop stops and rescheduleAll is skipped, so no alarms
                // are set until a later event.
                for (int j=0; j < reminders.size(); j++) {
                    Reminder reminder = reminders.get(j);
                    Program program = EpgManager.getInstance().getProgram(reminder.getProgramId());
                    UserChannel channel = ChannelManagerImpl.getInstance().getChannel(reminder.getChannelId());
                    addReminder(reminder, program, channel);
                }

                rescheduleAll();
            } catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        } else if (event == ManagerEvent.USER_LOGGED_OUT) {
            // Logout cancels the alarms but leaves the pending map; the next login or resume
            // replaces it.
            cancelAllAlarms();
        }
    }

    /**
     * Handles only the trigger action set by the alarm intents. A bundle that cannot be parsed is
     * logged and ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("AndroidNotificator", "Received intent: " + intent);
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("tv.fenlebex.utils.AndroidNotificator.trigger")) {
            SerializableNotification notification = null;
            try {
                notification = SerializableNotification.fromBundle(intent.getBundleExtra("bundle"));
            } catch (Exception e) {
                Logger.error("AndroidNotificator", "Cannot create notification from bundle", e);
            }
            if (notification == null) {
                return;
            }
            Logger.debug("AndroidNotificator", "received my intent, checking current notifications to be displayed... " + notification);

            final SerializableNotification triggered = notification;

            // Device lookup and display run in a background task, off the broadcast thread.
            new BackgroundTask<Boolean>(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    ArrayList<CastDevice2> targetDevices = new ArrayList<>();
                    ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

                    Intent baseNotificationActionIntent = NotificationActionReceiver.createIntent(context);
                    NotificationActionStartChannelPlayoutOnPhone locallyStartChannelPlayoutNotificationAction = new NotificationActionStartChannelPlayoutOnPhone(triggered.getChannelId());
                    Intent locallyStartChannelPlayoutIntent = locallyStartChannelPlayoutNotificationAction.toIntent(baseNotificationActionIntent);
                    PendingIntent pendingBroadcastIntentLocal = NotificationActionReceiver.createPendingIntent(context, locallyStartChannelPlayoutIntent);
                    NotificationCompat.Action mainAction = new NotificationCompat.Action.Builder(R.drawable.common_full_open_on_phone, locallyStartChannelPlayoutNotificationAction.getActionText(), pendingBroadcastIntentLocal).build();
                    actions.add(mainAction);
                    // Device lookup errors are caught, so the notification still appears with only
                    // the play-on-phone action.
                    try {
                        ArrayList<CastDevice2> availableDevices = (ArrayList<CastDevice2>) DeviceManagerImpl.getInstance().getDevices(DeviceTypeMask.STB.value() | DeviceTypeMask.ANDROID_STB.value() | DeviceTypeMask.CAST.value());
                        int chromecastCount = 0;
                        int stbCount = 0;
                        for (CastDevice2 device : availableDevices) {
                            if ((device.getDeviceType() == DeviceType.CHROMECAST) && chromecastCount < 3) {
                                chromecastCount++;
                                targetDevices.add(device);
                            }
                            else if ((device.getDeviceType() == DeviceType.STB) && stbCount < 3) {
                                stbCount++;
                                targetDevices.add(device);
                            }
                        }
                    }
                    catch (Exception e) {
                        Logger.error("AndroidNotificator", e);
                    }

                    if (targetDevices.size() > 0) {
                        Logger.debug("AndroidNotificator", String.format("Displaying notification with actions directed to %d devices", targetDevices.size()));
                        for (CastDevice2 device : targetDevices) {
                            Intent baseBackgroundNotificationActionIntent = NotificationActionReceiver.createIntent(context);
                            NotificationActionStartChannelPlayoutOnOtherDevice startChannelPlayoutNotificationAction = new NotificationActionStartChannelPlayoutOnOtherDevice(triggered.getChannelId(), device.getDeviceType(), device.getId(), device.getName());
                            Intent startChannelPlayoutIntent = startChannelPlayoutNotificationAction.toIntent(baseBackgroundNotificationActionIntent);
                            PendingIntent pendingBroadcastIntent = NotificationActionReceiver.createPendingIntent(context, startChannelPlayoutIntent);
                            NotificationCompat.Action action;
                            if (device.getDeviceType() == DeviceType.CHROMECAST) {
                                action = NotificationActionReceiver.buildAction(R.drawable.chromecast, startChannelPlayoutNotificationAction, pendingBroadcastIntent);
                            } else {
                                action = NotificationActionReceiver.buildAction(R.drawable.device_icon_stb, startChannelPlayoutNotificationAction, pendingBroadcastIntent);
                            }
                            actions.add(action);
                        }
                    } else {
                        Logger.debug("AndroidNotificator", "Displaying notification without cast device actions");
                    }

                    //display notification
                    DisplayableNotification notificationToDisplay = new DisplayableNotification(triggered.getNotificationKey(), triggered.getIconId(),
                        triggered.getTitle(), triggered.getText(), UrlResolver.resolveUrl(triggered.getBackgroundImageLink()), actions, pendingBroadcastIntentLocal);
                    displayNotification(notificationToDisplay);

                    return true;
                }
            }).execute();
        }
    }
}
