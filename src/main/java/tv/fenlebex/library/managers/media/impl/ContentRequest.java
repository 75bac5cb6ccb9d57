/*
 * Holds a content id and the media type that MediaResourceProvider switches on; both are set once
 * in the constructor and have no setters.
 */
package tv.fenlebex.library.managers.media.impl;

public class ContentRequest {
	private String contentId;
	private tv.fenlebex.library.managers.media.api.resource.MediaType2 type;

	public ContentRequest(String contentId, tv.fenlebex.library.managers.media.api.resource.MediaType2 type) {
		this.contentId = contentId;
		this.type = type;
	}

	public String getContentId() {
		return contentId;
	}

	public tv.fenlebex.library.managers.media.api.resource.MediaType2 getType() {
		return type;
	}
}
