/*
 * Keeps a list of available products in the list held by DefaultNextList. createFromJsonArray
 * parses a JSON array with Gson and stores it through setList. getProducts and getCacheObject read
 * it back with an unchecked cast, and no images are provided.
 */
package tv.fenlebex.library.managers.store.manager.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ProductCache extends DefaultNextList {

	@Override
	public Object getCacheObject() throws NoUserLoggedInException {
		return getProducts();
	}

	@Override
	public List<Image> getImages() {
		return null;
	}

	public List<AvailableProduct> getProducts() {
		return (List<AvailableProduct>) super.getList();
	}

	/**
	 * Generates a list of products from a JSON string.
	 * 
	 * @param jsonString
	 *            {@link String} containing the response JSON.
	 * @throws tv.fenlebex.library.components.exception.MethodNotSupportedException
	 */
	@Override
	public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
		// The anonymous TypeToken subclass keeps the element type that erasure would drop.
		// Malformed JSON makes Gson throw JsonSyntaxException, and a JSON null is stored as a null
		// list.
		List<AvailableProduct> products = new Gson().fromJson(jsonString, new TypeToken<List<AvailableProduct>>() {
		}.getType());

		setList(products);
	}


}
