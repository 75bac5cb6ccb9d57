/*
 * Holds Subscription2 entries for DefaultNextList: createFromJsonArray parses a JSON array with
 * Gson and stores it via setList, and getSubscriptions and getCacheObject return it. getImages
 * returns null, so callers that need images must check for null.
 */
package tv.fenlebex.library.managers.store.manager.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class SubscriptionListCache extends DefaultNextList {

  @Override
  public Object getCacheObject() throws NoUserLoggedInException {
    return getSubscriptions();
  }

  @Override
  public List<Image> getImages() {
    return null;
  }

  public List<Subscription2> getSubscriptions() throws NoUserLoggedInException {
    return (List<Subscription2>) super.getList();
  }

  /**
   * Generates a list of subscriptions from a JSON string.
   * 
   * @param jsonString
   *            {@link String} containing the response JSON.
   * @throws tv.fenlebex.library.components.exception.MethodNotSupportedException
   */
  @Override
  public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
    // TypeToken captures List<Subscription2> at runtime, so Gson builds Subscription2 elements
    // rather than generic maps.
    final List<Subscription2> subscriptions = new Gson().fromJson(jsonString,
            new TypeToken<List<Subscription2>>() {
            }.getType());

    setList(subscriptions);
  }


}
