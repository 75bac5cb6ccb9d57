/*
 * A content request that carries its own media resources, which MediaResourceProvider reads
 * directly for MOVIE and MOVIE_TRAILER requests.
 */
package tv.fenlebex.library.managers.media.impl;

import java.util.List;

public class ResourcedContentRequest extends ContentRequest {

    private String title;
    private String sourceId;
    private int count;
    private int offset;
    /**
     * Held by reference, not copied; callers that change this list after construction change what
     * the provider sees.
     */
    private List<tv.fenlebex.library.managers.media.api.resource.model.MediaResource> resources;

    public ResourcedContentRequest(tv.fenlebex.library.managers.media.api.resource.MediaType2 type, String title, String sourceId, int count, int offset,
                                   List<tv.fenlebex.library.managers.media.api.resource.model.MediaResource> resources) {
        // sourceId is passed as the content id, so getContentId and getSourceId return the same
        // value.
        super(sourceId, type);

        this.title = title;
        this.sourceId = sourceId;
        this.count = count;
        this.offset = offset;
        this.resources = resources;
    }

    public String getTitle() {
        return title;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public List<tv.fenlebex.library.managers.media.api.resource.model.MediaResource> getResources() {
        return resources;
    }
}
