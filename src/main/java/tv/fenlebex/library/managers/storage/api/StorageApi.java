package tv.fenlebex.library.managers.storage.api;

import java.io.IOException;

/**
 * Serialized objects in the app's storage folder and string settings in the local database.
 */
public interface StorageApi {

    void saveObject(Object obj, String filename) throws IOException;

    Object loadObject(String filename) throws IOException, ClassNotFoundException;

    void storeSetting(String key, String value);

    String loadSetting(String key);
}
