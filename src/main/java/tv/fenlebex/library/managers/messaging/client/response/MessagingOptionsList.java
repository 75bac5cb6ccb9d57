/*
 * Parses a JSON array into MessagingOption objects with Gson and stores them as the inherited
 * list, which getOptions returns. The list object is its own cache object and reports no images.
 */
package tv.fenlebex.library.managers.messaging.client.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.messaging.model.message.MessagingOption;

/**
 * The messaging options answer: a JSON array of the servers to take messages from.
 */
public class MessagingOptionsList extends DefaultNextList<MessagingOption>
{
    @Override
    public Object getCacheObject()
    {
        return this;
    }

    @Override
    public List<Image> getImages()
    {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    public List<MessagingOption> getOptions()
    {
        return getList();
    }

    @Override
    public void createFromJsonArray(String jsonString) throws MethodNotSupportedException
    {
        // The anonymous TypeToken keeps the generic element type, so Gson builds MessagingOption
        // objects instead of maps. Empty input makes Gson return null, which then goes to setList.
        final List<MessagingOption> options = new Gson().fromJson(jsonString, new TypeToken<List<MessagingOption>>() {
        }.getType());
        setList(options);
    }
}
