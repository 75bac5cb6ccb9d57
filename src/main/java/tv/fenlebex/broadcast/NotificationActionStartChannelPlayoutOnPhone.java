/*
 * Carries a request to play a channel on this phone, with only the channel id stored under
 * "channelId" after super.toIntent. Its label names the current device from DeviceManagerImpl. On
 * the main thread that name is fetched on a one-thread executor with a one-second wait; on other
 * threads it is read directly. Any failure falls back to fixed English text.
 */
package tv.fenlebex.broadcast;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.strings.TextKey;

public class NotificationActionStartChannelPlayoutOnPhone extends NotificationAction implements Serializable {
	@SerializedName("channelId")
	private String channelId;
	
	public NotificationActionStartChannelPlayoutOnPhone(String channelId) {
		// Action id 1 matches the receiver case that starts playout on the phone.
		super(1);
		this.channelId = channelId;
	}
	
	public static NotificationActionStartChannelPlayoutOnPhone fromIntent(Intent intent) {
		return new NotificationActionStartChannelPlayoutOnPhone(intent.getStringExtra("channelId"));
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	@Override
	public Intent toIntent(Intent intent) {
		intent = super.toIntent(intent);
		intent.putExtra("channelId", channelId);
		return intent;
	}
	
	@Override
	public String getActionText() {
		try {
			String deviceName = null;
			
			// This is true only on the main thread, where the timed wait below limits how long the
			// UI can block.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
					@Override
					public String call() throws Exception {
						return DeviceManagerImpl.getInstance().getCurrentDevice().getName();
					}
				});
				ExecutorService executor = Executors.newFixedThreadPool(1);
				executor.execute(task);

				try {
					// A timeout, an interruption or an exception from the lookup all leave
					// deviceName null.
					deviceName = task.get(1, TimeUnit.SECONDS);
				} catch (Exception e) {
					deviceName = null;
				} finally {
					// shutdown does not interrupt the worker, so a lookup that timed out keeps
					// running and its result is dropped.
					executor.shutdown();
				}				
			} else {
				deviceName = DeviceManagerImpl.getInstance().getCurrentDevice().getName();
			}
			
			// A null name removes the placeholder, so a template "Play on %DEVICE_NAME%" gives
			// "Play on ".
			return LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_WEAR_ACTION_START_PLAYOUT_ON_DEVICE, String.class).replaceAll("%DEVICE_NAME%", deviceName == null ? "" : deviceName);
		} catch (Exception e) {
			Logger.error("NotificationActionStartChannelPlayoutOnPhone", e);
			return "Play on my device";
		}
	}
	
	@Override
	public String toString() {
		// Calls getActionText, so on the main thread this can wait up to a second.
		return "[NotificationActionStartChannelPlayoutOnPhone] channelId: " + channelId + ", actionId: " + getActionId() + ", text: " + getActionText();
	}
}
