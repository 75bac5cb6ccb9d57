/*
 * Carries a request to play a channel on another cast device. It holds the channel id, device
 * type, device id and device name. toIntent writes these as extras after super.toIntent, and
 * fromIntent reads the same keys back, with the device type passed through its string form. The
 * receiver uses the rebuilt object to find the device and fling the channel, and getActionText
 * fills a localized template with the device name.
 */
package tv.fenlebex.broadcast;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.strings.TextKey;

public class NotificationActionStartChannelPlayoutOnOtherDevice extends NotificationAction implements Serializable {
	@SerializedName("channelId")
	private String channelId;
	
	@SerializedName("deviceType")
	private DeviceType deviceType;
	
	@SerializedName("deviceId")
	private long deviceId;
	
	@SerializedName("deviceName")
	private String deviceName;
	
	public NotificationActionStartChannelPlayoutOnOtherDevice(String channelId, DeviceType deviceType, long deviceId, String deviceName) {
		// Action id 2 matches the receiver case that handles playout on another device.
		super(2);
		this.channelId = channelId;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
	}
	
	public static NotificationActionStartChannelPlayoutOnOtherDevice fromIntent(Intent intent) {
		// A missing deviceId extra becomes 0 and missing strings become null.
		return new NotificationActionStartChannelPlayoutOnOtherDevice(intent.getStringExtra("channelId"), DeviceType.fromString(intent.getStringExtra("deviceType")), intent.getLongExtra("deviceId", 0L), intent.getStringExtra("deviceName"));
	}
	
	public String getChannelId() {
		return channelId;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	public long getDeviceId() {
		return deviceId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
		
	@Override
	public Intent toIntent(Intent intent) {
		intent = super.toIntent(intent);
		
		intent.putExtra("channelId", channelId);
		// deviceType must be non-null, because toString is called on it.
		intent.putExtra("deviceType", deviceType.toString());
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("deviceName", deviceName);
		
		return intent;
	}
	
	@Override
	public String getActionText() {
		try {
			// replace inserts the device name literally, including any '$' or '\'.
			return LocalizationManager.getInstance().get(TextKey.BEETV_ANDROID_WEAR_ACTION_START_PLAYOUT_ON_DEVICE, String.class).replace("%DEVICE_NAME%", String.valueOf(getDeviceName()));
		} catch (Exception e) {
			Logger.error("NotificationActionStartChannelPlayoutOnOtherDevice", e);
			// Used when the lookup or replace throws; a null deviceName shows as "null" here, as
			// it does on the localized path.
			return "Play on " + deviceName;
		}
	}
	
	@Override
	public String toString() {
		// Calls getActionText, so logging this object also does a localization lookup.
		return "[NotificationActionStartChannelPlayoutOnPhone] channelId: " + channelId + ", actionId: " + getActionId() + ", deviceType: " + deviceType + ", deviceId: " + deviceId + ", deviceName: " + deviceName + ", text: " + getActionText();
	}
}
