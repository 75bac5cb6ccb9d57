package tv.fenlebex.library.components.api;

import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A response read from a JSON object into a map (RestApi.getMappedObject).
 */
public interface DefaultMapInterface {

    void createFromJsonObject(String json) throws MethodNotSupportedException;

    Object getCacheObject() throws NoUserLoggedInException;
}
