/*
 * Base of every statistics event. It stores the event type code and the region, device and profile
 * identifiers, and captures the client name and version once at construction so subclasses can
 * write them in toJson.
 */
package tv.fenlebex.library.managers.statistics.event;

import org.json.JSONObject;

import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

/**
 * Abstract class that all statistic event classes must extend
 */
public abstract class StatEvent {

    protected Integer eventType;
    protected Integer regionId;
    protected String deviceUid;
    protected String profileUid;
    protected final String client;
    protected final String clientVersion;

    public StatEvent(Integer eventType, Integer regionId, String deviceUid, String profileUid) {
        this.eventType = eventType;
        this.regionId = regionId;
        this.deviceUid = deviceUid;
        this.profileUid = profileUid;

        this.client = InitializationManager.getInstance().getSettings().getAppName();
        this.clientVersion =
                DeviceManagerImpl.getInstance().getFullVersion().replace(" " + client, "");
    }

    public abstract JSONObject toJson();

    public abstract boolean isValid();

    @Override
    public abstract String toString();
}
