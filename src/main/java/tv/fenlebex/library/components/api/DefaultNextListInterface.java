package tv.fenlebex.library.components.api;

import java.util.List;

import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list response that may continue on a next page (RestApi.getAllPages / getList).
 */
public interface DefaultNextListInterface {

    <T> List<T> getList();

    void addToList(List list);

    String getNextPageLink();

    Object getCacheObject() throws NoUserLoggedInException;

    void createFromJsonArray(String json) throws MethodNotSupportedException;
}
