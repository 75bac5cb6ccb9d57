package tv.fenlebex.library.db.cache;

import android.database.sqlite.SQLiteConstraintException;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import tv.fenlebex.library.db.entity.CacheEntry;

/**
 * Access to table "cache"; CacheDaoImpl is Room's generated implementation.
 */
@Dao
public abstract class CacheDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insert(CacheEntry entry);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract void update(CacheEntry entry);

    /**
     * Writes the entry, updating the row with its id when the insert is refused.
     */
    @Transaction
    public void upsert(CacheEntry entry) {
        try {
            insert(entry);
        } catch (SQLiteConstraintException e) {
            update(entry);
        }
    }

    @Query("SELECT * FROM cache WHERE `key`=?")
    public abstract CacheEntry findByKey(String key);
}
