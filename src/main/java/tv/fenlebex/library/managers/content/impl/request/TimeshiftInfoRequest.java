package tv.fenlebex.library.managers.content.impl.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;

/**
 * Pages of the timeshift windows, handed out as a map by channel id.
 */
public class TimeshiftInfoRequest extends DefaultNextList<RecordingInfo2> {

    @Override
    public Object getCacheObject() {
        // keyed by getChannelId; for a repeated key the entry later in the list wins
        Map<String, RecordingInfo2> map = new LinkedHashMap<>();
        for (RecordingInfo2 entry : getList()) {
            map.put(String.valueOf(entry.getChannelId()), entry);
        }
        return map;
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
