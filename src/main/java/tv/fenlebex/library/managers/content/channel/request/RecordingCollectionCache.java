/*
 * Holds SeriesRecordingResponse entries and gathers them into one SeriesRecordingMap, which
 * getCacheObject also returns. The entries cannot be loaded from a JSON array.
 */
package tv.fenlebex.library.managers.content.channel.request;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.info.SeriesRecordingResponse;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingMap;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class RecordingCollectionCache extends DefaultNextList<SeriesRecordingResponse> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getRecordingCollection();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    // Collects every cached series recording into a single map.
    public SeriesRecordingMap getRecordingCollection() throws NoUserLoggedInException {
        // A fresh map is built on every call, so changes made to a returned map do not reach later
        // calls; an empty list gives an empty map.
        SeriesRecordingMap recordingMap = new SeriesRecordingMap();
        for (SeriesRecordingResponse seriesInfo : getList()) {
            recordingMap.addSeriesRecording(seriesInfo);
        }
        return recordingMap;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, so the entries must come from other list methods.
        throw new MethodNotSupportedException("Method is not supported.");
    }

}
