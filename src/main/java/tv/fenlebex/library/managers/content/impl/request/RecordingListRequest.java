/*
 * Pages of recordings held by DefaultNextList; the cache gets the list as it is, and no images are
 * reported.
 */
package tv.fenlebex.library.managers.content.impl.request;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo;

/**
 * Pages of the recording list.
 */
public class RecordingListRequest extends DefaultNextList<RecordingInfo> {

    @Override
    public Object getCacheObject() {
        return getList();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Refuses JSON-array input on every call with MethodNotSupportedException, a checked
        // exception the signature declares.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
