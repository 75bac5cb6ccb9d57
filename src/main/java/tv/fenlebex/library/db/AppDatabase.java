package tv.fenlebex.library.db;

import androidx.room.RoomDatabase;

import tv.fenlebex.library.db.cache.BaseDao;
import tv.fenlebex.library.db.cache.CacheDao;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * userDao() returns the DAO of table user, cacheDao() the DAO of table cache.
     */
    public abstract BaseDao userDao();

    public abstract CacheDao cacheDao();
}
