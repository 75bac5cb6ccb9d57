/*
 * Reads one JSON array of ContentInfo objects into the paged list type. The cached value is a copy
 * of the list as it stands when asked.
 */
package tv.fenlebex.library.managers.store.manager.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.ContentInfo;

/**
 * A page of content infos from the store; the cache object is the list of all pages read.
 */
public class ContentInfoRequest extends DefaultNextList<ContentInfo> {

  @Override
  public Object getCacheObject() {
    // The ArrayList constructor copies the elements, so later changes to the held list leave the
    // cached object as it was.
    return new ArrayList<ContentInfo>(getList());
  }

  @Override
  public List<Image> getImages() {
    return null;
  }

  @Override
  public void createFromJsonArray(String jsonString) throws MethodNotSupportedException {
    // TypeToken keeps the generic element type for Gson.
    final List<ContentInfo> items = new Gson().fromJson(jsonString, new TypeToken<List<ContentInfo>>() {
    }.getType());
    setList(items);
  }
}
