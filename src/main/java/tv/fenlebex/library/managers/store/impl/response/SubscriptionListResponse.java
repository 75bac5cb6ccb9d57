/*
 * Reads the user's active subscriptions from a JSON array of Subscription objects and holds them
 * in the paged list type. The cached value is the held list itself.
 */
package tv.fenlebex.library.managers.store.impl.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;

/**
 * The user's active subscriptions as the middleware answers them: a JSON array.
 */
public class SubscriptionListResponse extends DefaultNextList<Subscription> {

    @Override
    public Object getCacheObject() {
        return getList();
    }

    @Override
    public List<Image> getImages() {
        // No images belong to a subscription list, so this returns null, not an empty list.
        return null;
    }

    @Override
    public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
        // The anonymous TypeToken subclass keeps List<Subscription> for Gson, which erasure would
        // otherwise lose.
        final List<Subscription> subscriptions = new Gson().fromJson(jsonString, new TypeToken<List<Subscription>>() {
        }.getType());
        setList(subscriptions);
    }
}
