package tv.fenlebex.library.db;

import androidx.room.RoomDatabase;

import tv.fenlebex.library.db.cache.BaseDao;
import tv.fenlebex.library.db.cache.CacheDao;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * cacheDao() returns a BaseDao, and userDao() returns a CacheDao.
     */
    public abstract BaseDao cacheDao();

    public abstract CacheDao userDao();
}
