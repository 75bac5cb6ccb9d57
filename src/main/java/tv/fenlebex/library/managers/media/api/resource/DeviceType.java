package tv.fenlebex.library.managers.media.api.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Media resource profile of a device: the kinds of device a stream is made for. getType() is the
 * wire name, as sent in media_resource_profile and listed in a media resource's profiles.
 */
public enum DeviceType {
    STB("STB"),
    MOBILE_DEVICE("MOBILE"),
    TABLET("TABLET"),
    PC_WEB("PC_WEB");

    private final String type;

    DeviceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The types named in the list, in its order; names that match no type are left out.
     */
    public static List<DeviceType> fromTypeList(List<String> types) {
        List<DeviceType> result = new ArrayList<>();
        for (String name : types) {
            for (DeviceType deviceType : values()) {
                if (deviceType.type.equalsIgnoreCase(name)) {
                    result.add(deviceType);
                }
            }
        }
        return result;
    }
}
