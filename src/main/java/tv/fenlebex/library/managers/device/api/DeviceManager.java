package tv.fenlebex.library.managers.device.api;

import java.io.IOException;
import java.util.List;

import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * This device's identity and the logged-in user's devices.
 */
public interface DeviceManager {

    void setDeviceType(DeviceType deviceType);

    DeviceType getDeviceType();

    /**
     * The user's devices whose type is in the DeviceTypeMask bits, this device first.
     */
    List<CastDevice2> getDevices(int deviceTypeMask) throws RestApiException, NoUserLoggedInException;

    CastDevice2 getCurrentDevice() throws RestApiException, NoUserLoggedInException, DeviceNotFoundException;

    boolean removeDevice(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, DeviceUnremoveableException;

    String getDeviceUid();

    String getEthernetMac() throws IOException;

    String getDeviceName();

    /**
     * True when the device is connected over a mobile network.
     */
    boolean isNetworkConnected();

    MobileNetworkInfo getDeviceInfo();

    String getUserAgent();

    /**
     * The app's revision and name, e.g. "1.2.3 App".
     */
    String getFullVersion();
}
