/*
 * Holds purchased products for DefaultNextList in the same way: createFromJsonArray parses a JSON
 * array with Gson into PurchasedProduct objects and passes them to setList. getProductList and
 * getCacheObject return that stored list.
 */
package tv.fenlebex.library.managers.store.manager.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ProductListCache extends DefaultNextList {

  @Override
  public Object getCacheObject() throws NoUserLoggedInException {
    return getProductList();
  }

  @Override
  public List<Image> getImages() {
    return null;
  }

  public List<PurchasedProduct> getProductList() throws NoUserLoggedInException {
    // Unchecked cast: if setList received other element types, the ClassCastException appears only
    // when elements are read as PurchasedProduct.
    return (List<PurchasedProduct>) super.getList();
  }

  /**
   * Generates a list of purchased products from a JSON string.
   *
   * @param jsonString {@link String} containing the response JSON.
   * @throws tv.fenlebex.library.components.exception.MethodNotSupportedException
   */
  @Override
  public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
    final List<PurchasedProduct> purchased = new Gson().fromJson(jsonString, new TypeToken<List<PurchasedProduct>>() {
    }.getType());

    setList(purchased);
  }
}
