package tv.fenlebex.library.managers.device.api.model;

import com.google.gson.annotations.SerializedName;

import tv.fenlebex.library.managers.device.api.DeviceType;

/**
 * A device of the user's device list (set-top boxes, phones, tablets, as the middleware lists
 * them) or a Chromecast found on the network. For a Chromecast, id and uid both hold the number
 * CastManager gives its route.
 */
public class CastDevice2 {

    @SerializedName("id")
    private long id;

    @SerializedName("uid")
    private String uid;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("type")
    private DeviceType type;

    @SerializedName("removable")
    private boolean removable;

    /**
     * When the device last logged in, in milliseconds since the epoch.
     */
    @SerializedName("authentication_time")
    private long authenticationTime;

    public CastDevice2() {
    }

    public CastDevice2(long uid, DeviceType type, String name, String description) {
        this.id = uid;
        this.uid = String.valueOf(uid);
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public long getAuthenticationTime() {
        return authenticationTime;
    }

    public long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public DeviceType getDeviceType() {
        return type;
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public String toString() {
        return "CastDevice2 [id=" + id + ", uid=" + uid + ", name=" + name + ", type=" + type + "]";
    }
}
