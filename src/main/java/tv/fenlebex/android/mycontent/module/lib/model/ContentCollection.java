/*
 * Holds the two lists a browse controller binds: the series collections and the single-recording
 * collections, each shown later as one grid of cards.
 */
package tv.fenlebex.android.mycontent.module.lib.model;

import java.util.List;

/**
 * Everything the browse screen shows: the series collections and the single recordings.
 */
public class ContentCollection {
    private final List<RecordingCollection> seriesRecordings;
    private final List<RecordingCollection> singleRecordings;

    /**
     * Stores both lists as given; nothing here checks them for null.
     */
    public ContentCollection(List<RecordingCollection> seriesRecordings, List<RecordingCollection> singleRecordings) {
        this.seriesRecordings = seriesRecordings;
        this.singleRecordings = singleRecordings;
    }

    public List<RecordingCollection> getSeriesRecordings() {
        return seriesRecordings;
    }

    public List<RecordingCollection> getSingleRecordings() {
        return singleRecordings;
    }
}
