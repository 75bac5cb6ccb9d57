package tv.fenlebex.fling;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

/**
 * What a screen hands to FlingView to fling: the content, its type, the start position and the
 * value passed to CastManager.flingContent beside them.
 */
public class FlingInfo {
    public final String contentId;
    public final MediaType2 contentType;
    public final Long startPosition;
    public final Long metadata;

    public FlingInfo(String contentId, MediaType2 contentType, Long metadata) {
        this(contentId, contentType, metadata, null);
    }

    public FlingInfo(String contentId, MediaType2 contentType, Long metadata, Long startPosition) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.metadata = metadata;
        this.startPosition = startPosition;
    }
}
