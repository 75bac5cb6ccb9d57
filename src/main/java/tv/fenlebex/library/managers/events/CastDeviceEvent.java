/*
 * Immutable event payload that names one cast device by its numeric uid and says whether it was
 * added or removed; both values are fixed at construction and echoed by toString.
 */
package tv.fenlebex.library.managers.events;

/**
 * A cast device appeared or went away (CAST_DEVICE_ADDED, CAST_DEVICE_REMOVED).
 */
public class CastDeviceEvent extends Event {
    private final long deviceUid;
    /**
     * True for a device that appeared, false for one that went away.
     */
    private final boolean added;

    public CastDeviceEvent(long deviceUid, boolean added) {
        this.deviceUid = deviceUid;
        this.added = added;
    }

    public long getDeviceUid() {
        return deviceUid;
    }

    public boolean isAdded() {
        return added;
    }

    @Override
    public String toString() {
        return String.format("CastDeviceEvent [deviceUid: %s, added: %s]", deviceUid, added);
    }
}
