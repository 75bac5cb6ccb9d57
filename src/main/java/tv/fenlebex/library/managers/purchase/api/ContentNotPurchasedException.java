/*
 * Checked exception carrying why content could not be played as purchased: the product state,
 * content id and media type, all fixed at construction, with the message passed to Exception.
 */
package tv.fenlebex.library.managers.purchase.api;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.store.api.model.ProductState;

public class ContentNotPurchasedException extends Exception {

    private ProductState status;

    public ProductState getStatus() {
        return status;
    }

    private String contentId;

    private MediaType2 contentType;

    public ContentNotPurchasedException(ProductState status, String contentId, MediaType2 contentType, String message) {
        super(message);
        this.status = status;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaType2 getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        // Reports id, type and status but not the message, so logging this alone loses the message
        // text.
        return String.format("ContentNotPurchasedException [contentId: %s, " +
                "type: %s, status: %s]", contentId, contentType, status);
    }
}
