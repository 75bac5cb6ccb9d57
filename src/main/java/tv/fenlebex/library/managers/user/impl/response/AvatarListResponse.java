/*
 * Reads the avatars offered for profiles from a JSON array of Avatar objects and holds them in the
 * paged list type. The cached value is that list itself.
 */
package tv.fenlebex.library.managers.user.impl.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.profile.Avatar;

/**
 * The avatars offered for profiles, read from a JSON array.
 */
public class AvatarListResponse extends DefaultNextList<Avatar> {

    @Override
    public Object getCacheObject() {
        return getList();
    }

    @Override
    public List<Image> getImages() {
        // Avatars report no images here; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // TypeToken keeps List<Avatar> for Gson; the raw cast feeds setList.
        setList((List) new Gson().fromJson(json, new TypeToken<List<Avatar>>() {
        }.getType()));
    }
}
