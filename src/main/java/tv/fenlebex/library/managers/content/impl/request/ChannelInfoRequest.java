package tv.fenlebex.library.managers.content.impl.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo;

/**
 * Pages of the channel list, handed out as a map by channel id.
 */
public class ChannelInfoRequest extends DefaultNextList<ChannelInfo> {

    @Override
    public Object getCacheObject() {
        // keyed by getId; for a repeated key the entry later in the list wins
        Map<String, ChannelInfo> map = new LinkedHashMap<>();
        for (ChannelInfo entry : getList()) {
            map.put(String.valueOf(entry.getId()), entry);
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
