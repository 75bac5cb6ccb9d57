package tv.fenlebex.fling;

import java.util.List;

import tv.fenlebex.library.managers.device.api.model.CastDevice2;

/**
 * Result of FlingLayerLayout's device lookup: the devices, or a lookup that could not run.
 */
class DeviceLookupResult {
    final boolean success;
    final List<CastDevice2> devices;

    private DeviceLookupResult(boolean success, List<CastDevice2> devices) {
        this.success = success;
        this.devices = devices;
    }

    static DeviceLookupResult withDevices(List<CastDevice2> devices) {
        return new DeviceLookupResult(true, devices);
    }

    static DeviceLookupResult failed() {
        return new DeviceLookupResult(false, null);
    }
}
