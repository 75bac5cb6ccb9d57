/*
 * Deserializes the middleware's device-list JSON array into CastDevice2 objects with Gson and
 * stores them as the list of a DefaultNextList, which is also what getCacheObject hands out.
 */
package tv.fenlebex.library.managers.device.impl.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;

/**
 * The user's device list as the middleware answers it: a JSON array of devices.
 */
public class DeviceDto extends DefaultNextList<CastDevice2> {

    @Override
    public Object getCacheObject() {
        return getList();
    }

    @Override
    public List<Image> getImages() {
        // Returns null, not an empty list, so callers have to check for null before they iterate.
        return null;
    }

    @Override
    public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // CastDevice2 instances rather than untyped maps; malformed JSON makes Gson throw its
        // unchecked JsonSyntaxException.
        final List<CastDevice2> devices = new Gson().fromJson(jsonString, new TypeToken<List<CastDevice2>>() {
        }.getType());
        setList(devices);
    }
}
