/*
 * Holds ChannelInfo2 entries and hands them out as a map keyed by channel id; the map is also
 * returned by getCacheObject. The entries cannot be loaded from a JSON array.
 */
package tv.fenlebex.library.managers.content.channel.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo2;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ChannelMapCache extends DefaultNextList<ChannelInfo2> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getChannelMap();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    // Indexes the cached entries by their id.
    public Map<Long, ChannelInfo2> getChannelMap() {
        // A new map is built on each call; if two entries share an id, the later one in the list
        // wins.
        Map<Long, ChannelInfo2> channelMap = new HashMap<Long, ChannelInfo2>();
        for (ChannelInfo2 channelInfo : getList()) {
            channelMap.put(channelInfo.getId(), channelInfo);
        }
        return channelMap;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, so this cache must be filled through other list methods.
        throw new MethodNotSupportedException("Method is not supported.");
    }

}
