/*
 * Holds a list of UserCategoryInfo parsed from a JSON array. The list is returned by getChannels
 * and also by getCacheObject.
 */
package tv.fenlebex.library.managers.content.channel.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.info.UserCategoryInfo;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ChannelListCache extends DefaultNextList {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getChannels();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public List<UserCategoryInfo> getChannels() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The TypeToken subclass keeps the element type, so Gson builds UserCategoryInfo objects.
        // The raw List cast lets the list be passed to setList on the raw DefaultNextList.
        setList((List) new Gson().fromJson(json,
                new TypeToken<List<UserCategoryInfo>>() {
                }.getType()));
    }

}
