package tv.fenlebex.library.db.repository;

import androidx.room.Room;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

import tv.fenlebex.library.db.AppDatabase;
import tv.fenlebex.library.db.entity.CacheEntry;
import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.db.legacy.UserConverter;
import tv.fenlebex.library.db.migration.AddLastLoggedInMigration;
import tv.fenlebex.library.db.migration.CreateCacheTableMigration;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

/**
 * Database manager used to store users and cached data in application database
 */
public class AppDatabaseManager {
    /**
     * One shared manager; its database is built on first use, not at construction.
     */
    private static AppDatabaseManager instance;
    private AppDatabase database;

    /**
     * Synchronized so concurrent first calls build only one database. No fallback is set, so Room
     * throws on opening a file whose version has no chain of these migrations to the current one.
     */
    private synchronized AppDatabase getDatabase(){
        if (database == null){
            // LegacyUserMigrator checks for this same file name; keep both equal.
            database  = Room.databaseBuilder(InitializationManager.getInstance().getContext(),
                            AppDatabase.class, "bee-database.db").addMigrations(new AddLastLoggedInMigration(2, 3),
                                                                    new CreateCacheTableMigration(3, 4)).build();
        }
        return database;
    }

    public static synchronized AppDatabaseManager getInstance() {
        if (instance == null)
            instance = new AppDatabaseManager();
        return instance;
    }

    /**
     * Saves {@link UserProfile} to database
     * In case user with the same id exists the user will be replaced
     * @param user user data to be saved
     */
    public void saveUser(UserProfile user){
        saveUsers(Collections.singletonList(user));
    }

    /**
     * Saves {@link List} of the {@link UserProfile} to database
     * In case user with the same id exists the user will be replaced
     * @param users List of UserProfile to be saved
     */
    public void saveUsers(List<UserProfile> users){
        getDatabase().userDao().upsertAll(UserConverter.toEntities(users));
    }

    /**
     * Gets {@link UserProfile} from database using its id
     * @param userId id of the saved user in database
     * @return the saved user
     */
    public UserProfile getUser(long userId){
        return UserConverter.toProfile(getDatabase().userDao().getById(userId));
    }

    /**
     * Gets all saved users in database
     * @return null if there are no saved users
     */
    public List<UserProfile> getUsers(){
        List<UserEntity> userEntities = getDatabase().userDao().getAll();
        if (userEntities == null)
            return null;
        return UserConverter.toProfiles(userEntities);
    }

    /**
     * Deletes user from database
     * @param userId id of the user in database
     */
    public void deleteUser(long userId){
        getDatabase().userDao().deleteById(userId);
    }

    /**
     * Clears the logged-in mark of all saved users, marks the given one as initialized (logged in)
     * and saves it
     * @param user user data
     */
    public void updateUser(UserProfile user){
        getDatabase().userDao().clearLastLoggedIn();
        // Set before saving so the stored row carries the flag.
        user.setInitialized(true);
        saveUser(user);
    }

    /**
     * Fetches current user
     * @return null if user doesn't exist
     */
    public UserProfile getCurrentUser(){
        return UserConverter.toProfile(getDatabase().userDao().getLoggedIn());
    }

    /**
     * Put cache data into the database
     * @param key key of the data saved in cache
     * @param value raw value of the data
     */
    public void putCacheValue(String key, String value){
        CacheEntry cacheEntry = getDatabase().cacheDao().findByKey(key);

        // Reusing the found entry keeps its id, so the write lands on the existing row instead of
        // adding a second row for the key.
        if (cacheEntry != null){
            cacheEntry.setValue(value);
            getDatabase().cacheDao().upsert(cacheEntry);
        } else {
            cacheEntry = new CacheEntry(RandomStringUtils.randomAlphanumeric(10), key, value);
            getDatabase().cacheDao().upsert(cacheEntry);
        }
    }

    /**
     * Returns null both when no entry exists and when the stored value is NULL; callers can't tell
     * these apart.
     */
    public String getCacheValue(String key){
        CacheEntry cacheEntry = getDatabase().cacheDao().findByKey(key);
        if (cacheEntry != null)
            return cacheEntry.getValue();
        return null;
    }
}
