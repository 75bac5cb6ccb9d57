/*
 * Stand-in for com.google.android.gms.cast.CastDevice of Google Play services' Cast library
 * (play-services-cast), which no registry here serves. A Cast device is a device: this plain
 * stand-in describes one from the extras of its media route.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** The device a route's extras describe (keys "deviceId" and "friendlyName" under EXTRA_CAST_DEVICE), or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Bundle device = extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null || device.getString("deviceId") == null) {
            return null;
        }
        return new CastDevice(device.getString("deviceId"), device.getString("friendlyName"));
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "CastDevice{" + friendlyName + " (" + deviceId + ")}";
    }
}
