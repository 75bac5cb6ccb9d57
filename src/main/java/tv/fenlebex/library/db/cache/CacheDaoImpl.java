/*
 * Implements the cache data access on a Room database, storing each CacheEntry as one row of the
 * cache table. Inserts and updates bind the entry's key, value, id and valid-from date to prepared
 * statements, and findByKey reads one row back into a CacheEntry. The valid-from date passes
 * through a shared DateConverter both ways and is stored as a nullable integer. Every write runs
 * in a transaction that commits only if no exception is thrown.
 */
package tv.fenlebex.library.db.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import tv.fenlebex.library.db.entity.CacheEntry;
import tv.fenlebex.library.db.entity.converter.DateConverter;

/**
 * Room generated implementation for the CacheDao class.
 */
@SuppressWarnings("unchecked")
public final class CacheDaoImpl extends CacheDao {
  /**
   * One converter instance serves both adapters and findByKey, so valid_from is written and read
   * with the same Date-to-Long mapping.
   */
  private final DateConverter dateConverter = new DateConverter();
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<CacheEntry> __insertionAdapterOnCacheEntry;
  private final EntityDeletionOrUpdateAdapter<CacheEntry> __updateAdapterOnCacheEntry;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public CacheDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOnCacheEntry = new EntityInsertionAdapter<CacheEntry>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an entry whose id matches an existing row replaces that row instead of
        // failing, because id is the primary key. The column order here fixes the bind indexes 1
        // to 4 used below.
        return "INSERT OR REPLACE INTO `cache`(`key`,`value`,`id`,`valid_from`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        // A null date becomes a NULL column; otherwise the converter's long value is stored.
        final Long _tmp = dateConverter.toDbValue(value.getValidFrom());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__updateAdapterOnCacheEntry = new EntityDeletionOrUpdateAdapter<CacheEntry>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 4 set the columns and parameter 5 selects the row by id, so an entry
        // updates only the row that shares its id.
        return "UPDATE OR REPLACE `cache` SET `key` = ?,`value` = ?,`id` = ?,`valid_from` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        final Long _tmp = dateConverter.toDbValue(value.getValidFrom());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // The id is bound a second time for the WHERE clause; a null id matches no row, since `id`
        // = NULL is never true in SQL.
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _query = new StringBuilder();
        _query.append("DELETE FROM cache WHERE `key` = ?");
        return _query.toString();
      }
    };
  }

  @Override
  void insert(CacheEntry entry) {
    // Blocking DAO calls must not run inside a suspending Room transaction; this check fails fast
    // instead.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOnCacheEntry.insert(entry);
      // Marked successful only after the insert returns; if it throws, endTransaction in the
      // finally block rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void update(CacheEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows is ignored, so an entry whose id is not stored changes nothing
      // and raises no error.
      __updateAdapterOnCacheEntry.handle(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(CacheEntry cacheEntry) {
    __db.beginTransaction();
    try {
      // The superclass logic runs inside this outer transaction, so any insert or update it calls
      // joins it and commits or rolls back as one unit.
      super.upsert(cacheEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CacheEntry findByKey(String key) {
    // The key column is not unique in the table, so several rows can match; only the first is
    // returned.
    final String _sql = "SELECT * FROM cache WHERE `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, which no row equals, so the lookup returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Indexes are looked up by column name, so the column order of SELECT * does not matter; a
      // missing column throws.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_from");
      final CacheEntry _result;
      // An empty cursor gives a null result rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        // The constructor takes id, key, value in that order, unlike the column order; valid_from
        // is set afterwards through the setter.
        _result = new CacheEntry(_tmpId,_tmpKey,_tmpValue);
        final Long _tmp;
        // getLong would return 0 for NULL, so the NULL check keeps a missing date null.
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfValidFrom);
        }
        _result.setValidFrom(dateConverter.fromDbValue(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally happens even when reading
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
