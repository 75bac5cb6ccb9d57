/*
 * Handles taps on notification action buttons. It cancels the notification named by the
 * "NotificationId" extra, then branches on the "UserAction" extra. For code 1 it rebuilds a
 * phone-playout action from the intent, fetches the channel through ChannelManagerImpl and starts
 * the main activity with the channel id and type as extras. For code 2 it rebuilds an other-device
 * action, looks for the matching device among those listed by DeviceManagerImpl and asks
 * CastManager to fling the channel to it. The static helpers build that broadcast intent, wrap it
 * in a PendingIntent and turn an action into a notification button.
 */
package tv.fenlebex.broadcast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;

public class NotificationActionReceiver extends BroadcastReceiver {

	/**
	 * Seeded with the current time truncated to int and shared by every createPendingIntent call;
	 * getAndIncrement hands out each value once per process, even across threads, and wraps from
	 * Integer.MAX_VALUE to negative values.
	 */
	private static final AtomicInteger sRequestCode = new AtomicInteger((int) System.currentTimeMillis());

	public NotificationActionReceiver() {
		Logger.info("NotificationActionReceiver", "New created");
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.info("NotificationActionReceiver", "Received " + intent);

		if (intent != null) {
			// A missing extra yields 0, so notification id 0 is the one cancelled.
			int notificationId = intent.getIntExtra("NotificationId", 0);
			
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The cancel happens before any action runs and for every UserAction value, including
			// unknown ones.
			notificationManager.cancel(notificationId);

			// The two codes match the ids the two NotificationAction subclasses pass to super; any
			// other value, including the default 0, does nothing beyond the cancel.
			switch (intent.getIntExtra("UserAction", 0)) {
			case 1:
				Logger.debug("NotificationActionReceiver", "ACTION_START_CHANNEL_PLAYOUT_ON_PHONE received");
				final NotificationActionStartChannelPlayoutOnPhone playoutAction = NotificationActionStartChannelPlayoutOnPhone.fromIntent(intent);
				// The Task does the channel lookup, and its result is handed to onSuccess below.
				BackgroundTask<UserChannel> task1 = new BackgroundTask<UserChannel>(
						new Task<UserChannel>() {
							public UserChannel run() throws Exception {
								ChannelManager manager = ChannelManagerImpl.getInstance();
								return manager.getChannel(playoutAction.getChannelId());
							}
						}, new RestCallback<UserChannel>() {
							@Override
							public void onSuccess(UserChannel channel) {
								startChannelPlayout(channel);
							}

							private void startChannelPlayout(UserChannel channel) {
								// A null result from the lookup means no activity is started.
								if (channel != null) {
									Logger.info("NotificationActionReceiver", "Main activity is in background, start new activity or bring it to front...");

									// Named, so the receiver is built without the main screen's classes.
									Intent mainActivity = new Intent().setClassName(context, "tv.fenlebex.MainActivity");
									// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity
									// from a non-activity Context such as the one a receiver gets.
									mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mainActivity.putExtra("START_CHANNEL_PLAYOUT_CHANNEL_ID", channel.getChannelId());
									// The type travels as its string form, so getType() must not
									// return null here.
									mainActivity.putExtra("START_CHANNEL_PLAYOUT_CHANNEL_TYPE", channel.getType().toString());
									context.startActivity(mainActivity);
								}
							}
						});
				task1.execute();
				break;
			case 2:
				Logger.debug("NotificationActionReceiver", "ACTION_START_CHANNEL_PLAYOUT_ON_OTHER_DEVICE received");
				final NotificationActionStartChannelPlayoutOnOtherDevice action = NotificationActionStartChannelPlayoutOnOtherDevice.fromIntent(intent);
				Logger.debug("NotificationActionReceiver", action.toString());
				// Only a Task is given, so the Boolean it returns is not passed to any callback
				// here.
				BackgroundTask<Boolean> task = new BackgroundTask<Boolean>(
						new Task<Boolean>() {
							public Boolean run() throws Exception {
								CastDevice2 device = null;
								// Only CHROMECAST and STB are searched; any other type leaves
								// device null, and the task returns false.
								switch (action.getDeviceType()) {
								case CHROMECAST:
								case STB:
									// CHROMECAST selects the CAST mask and STB the STB mask; for
									// example, an STB action lists only devices under
									// DeviceTypeMask.STB.
									Collection<CastDevice2> devices = DeviceManagerImpl.getInstance().getDevices((action.getDeviceType() == DeviceType.CHROMECAST) ? DeviceTypeMask.CAST.value() : DeviceTypeMask.STB.value());
									Iterator<CastDevice2> it = devices.iterator();
									while (it.hasNext()) {
										CastDevice2 n = it.next();
										// The first device whose id matches wins, and the loop
										// stops there.
										if (n.getId() == action.getDeviceId()) {
											device = n;
											break;
										}
									}
									break;
								}

								if (device != null) {
									String channelId = action.getChannelId();
									// The task's result is CastManager's answer to the fling
									// request for this channel.
									return CastManager.getInstance().flingContent(new ContentRequest(channelId, MediaType2.CHANNEL), 0L, device, null);
								} else {
									return false;
								}
							}
						});
				task.execute();
				break;
			}
		}
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, NotificationActionReceiver.class);
		intent.setAction("tv.fenlebex.broadcast.notification.action");
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is in the
		// stopped state.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	public static PendingIntent createPendingIntent(Context context, Intent intent) {
		// PendingIntent matching ignores extras, so a distinct request code from a counter keeps
		// intents for different notifications apart. With FLAG_CANCEL_CURRENT, an equal code
		// replaces the earlier intent.
		return PendingIntent.getBroadcast(context, sRequestCode.getAndIncrement(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * The button label comes from getActionText, which for the phone action may wait up to a
	 * second for a device name.
	 */
	public static NotificationCompat.Action buildAction(int iconId, NotificationAction notificationAction, PendingIntent intent) {
		NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(iconId, notificationAction.getActionText(), intent);

		return actionBuilder.build();
	}
}
