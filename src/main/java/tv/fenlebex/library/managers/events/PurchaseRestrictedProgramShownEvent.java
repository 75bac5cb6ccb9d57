package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.store.api.model.ProductState;

/**
 * Event carrying a ProductState together with the id and media type of the content it concerns.
 */
public class PurchaseRestrictedProgramShownEvent extends Event {
	private ProductState product;
	private String contentId;
	private MediaType2 contentType;
	
	public PurchaseRestrictedProgramShownEvent(ProductState product, String contentId, MediaType2 contentType) {
		this.product = product;
		this.contentId = contentId;
		this.contentType = contentType;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public MediaType2 getContentType() {
		return contentType;
	}
	
	public ProductState getProduct() {
		return product;
	}
	
	@Override
	public String toString() {
		// Only the content id and type are printed; the product is left out. The type's toString
		// is called directly, so a null type throws NullPointerException.
		return String.format("PurchaseRestrictedProgramShownEvent [content id: %s, mediaResourceContentTypeEnum: %s]", contentId, contentType.toString());
	}
}
