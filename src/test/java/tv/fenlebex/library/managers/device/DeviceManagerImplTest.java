package tv.fenlebex.library.managers.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.device.api.DeviceManager;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Devices: the box logged in under its own uid is first in the user's device list and takes its
 * nice name there; a device that isn't listed can't be removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceManagerImplTest {

    @Test
    public void listsThisDeviceFirstUnderItsName() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        LoggedInApp.offMain(() -> {
            check(app);
            return null;
        });
    }

    private void check(LoggedInApp app) throws Exception {
        DeviceManager devices = DeviceManagerImpl.getInstance();
        String uid = devices.getDeviceUid();
        assertEquals(uid, devices.getDeviceUid());

        List<CastDevice2> list = devices.getDevices(DeviceTypeMask.ALL.value() & ~DeviceTypeMask.CAST.value());
        assertTrue(uid.equalsIgnoreCase(list.get(0).getUid()));
        CastDevice2 current = devices.getCurrentDevice();
        // as after login: the box takes its nice name in the list
        ((DeviceManagerImpl) devices).renameDevice(current, devices.getDeviceName());
        assertEquals(devices.getDeviceName(), current.getName());

        try {
            devices.removeDevice(-1L);
            fail("no device has this id");
        } catch (DeviceNotFoundException expected) {
        }
    }
}
