/*
 * Carries the data of one browse card and of its details dialog, in final fields set once by the
 * constructor. BrowseFragment binds it to a card, and the details header controller binds it to
 * the header. RecordingListPresenter shows its recordings and deletes the whole collection by its
 * id.
 */
package tv.fenlebex.android.mycontent.module.lib.model;

import java.util.HashMap;
import java.util.List;

/**
 * A series, or a single recording, with the recordings it holds: one card on the browse screen and
 * the content of the details dialog.
 */
public class RecordingCollection {
    private final String id;
    private final String channelId;
    private final String title;
    private final String posterUrl;
    private final String description;
    private final HashMap<String, String> metadata;
    private final List<Recording> recordings;
    private final boolean locked;

    public RecordingCollection(String id, String channelId, String title, String posterUrl, String description,
                               HashMap<String, String> metadata, List<Recording> recordings, boolean locked) {
        this.id = id;
        this.channelId = channelId;
        this.title = title;
        this.posterUrl = posterUrl;
        this.description = description;
        this.metadata = metadata;
        this.recordings = recordings;
        this.locked = locked;
    }

    public String getId() {
        return id;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the HashMap itself, so any change a caller makes to it also shows up in this
     * collection.
     */
    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    /**
     * May be null; RecordingListPresenter shows a null list as no rows.
     */
    public List<Recording> getRecordings() {
        return recordings;
    }

    public boolean isLocked() {
        return locked;
    }
}
