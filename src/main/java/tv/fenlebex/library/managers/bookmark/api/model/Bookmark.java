/*
 * Holds a bookmark as Gson reads it or as the constructor builds it; in JSON the setter is written
 * as AUTO or MANUAL and the creation time as a long.
 */
package tv.fenlebex.library.managers.bookmark.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookmark: a position (seconds) in a movie or recording, set by the user or by the system.
 */
public class Bookmark implements Serializable {

    @SerializedName("bookmarkType")
    private BookmarkCallback type;

    @SerializedName("contentUid")
    private String contentUid;

    @SerializedName("offset")
    private int offset;

    @SerializedName("created")
    private long timestamp;

    public Bookmark(BookmarkCallback type, String contentUid, int offset, Date created) {
        this.type = type;
        this.contentUid = contentUid;
        this.offset = offset;
        // Keeps only the epoch milliseconds, not the Date, which must not be null; e.g. a Date one
        // second after the epoch gives 1000.
        this.timestamp = created.getTime();
    }

    public BookmarkCallback getType() {
        return type;
    }

    public String getContentUid() {
        return contentUid;
    }

    public int getOffset() {
        return offset;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
