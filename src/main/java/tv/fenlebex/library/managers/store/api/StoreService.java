/*
 * Declares the store queries: content info lists and lookups by id, product ids, category items of
 * a group filtered by free flag and product types, and products by id or by group and type. Each
 * method may throw NoUserLoggedInException and RestApiException. All but getContentInfos and
 * getCategoryItems add a not-found exception, and getProductIds, getProductOfType and getProducts
 * also declare ContentNotFoundException.
 */
package tv.fenlebex.library.managers.store.api;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface StoreService {

  List<ContentInfo> getContentInfos() throws NoUserLoggedInException, RestApiException;

  ContentInfo getContentInfo(String contentId)
    throws RestApiException, NoUserLoggedInException, ContentInfoNotFoundException;

  List<String> getProductIds()
    throws NoUserLoggedInException, ProductNotFoundException, RestApiException, ContentNotFoundException;

  /**
   * types is varargs, so callers may pass one, several or no ProductType values.
   */
  List<AvailableProduct> getCategoryItems(String groupId, boolean onlyFreeItems, ProductType... types)
    throws NoUserLoggedInException, RestApiException;

  Product getProductOfType(String groupId, ProductType type)
    throws NoUserLoggedInException, ProductNotFoundException, RestApiException, ContentNotFoundException;

  Product getProduct(String productId) throws RestApiException, NoUserLoggedInException, ProductNotFoundException;

  List<Product> getProducts(String groupId, ProductType type)
    throws RestApiException,
           NoUserLoggedInException,
           ContentNotFoundException,
           ProductNotFoundException;
}
