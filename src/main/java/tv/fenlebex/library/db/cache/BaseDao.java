/*
 * Room access to user rows: bulk writes, lookups by id, and the last_logged_in flag that marks the
 * current user.
 */
package tv.fenlebex.library.db.cache;

import android.database.sqlite.SQLiteConstraintException;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

import tv.fenlebex.library.db.entity.UserEntity;

/**
 * Access to table "user"; UserDao is Room's generated implementation.
 */
@Dao
public abstract class BaseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertAll(List<UserEntity> users);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract void updateAll(List<UserEntity> users);

    /**
     * Writes the users, updating the rows with their ids when the insert is refused.
     */
    @Transaction
    public void upsertAll(List<UserEntity> users) {
        // Both writes run in one transaction: if the insert throws SQLiteConstraintException, the
        // whole list is written again by updateAll, which matches rows by primary key.
        try {
            insertAll(users);
        } catch (SQLiteConstraintException e) {
            updateAll(users);
        }
    }

    @Query("DELETE FROM user WHERE id = ?")
    public abstract void deleteById(long id);

    /**
     * Clears the flag on every row, so a later write can leave exactly one user marked as logged
     * in.
     */
    @Query("UPDATE user set last_logged_in = 0")
    public abstract void clearLastLoggedIn();

    @Query("SELECT * FROM user WHERE id=?")
    public abstract UserEntity getById(long userId);

    @Query("SELECT * FROM user")
    public abstract List<UserEntity> getAll();

    /**
     * Room returns null when no row has the flag set.
     */
    @Query("SELECT * FROM user WHERE last_logged_in = 1")
    public abstract UserEntity getLoggedIn();
}
