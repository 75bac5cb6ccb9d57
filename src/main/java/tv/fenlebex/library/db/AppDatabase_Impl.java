/*
 * Implements the Room database for two tables, user and cache, by supplying a RoomOpenHelper
 * delegate that creates, drops and checks the schema, then wrapping it in a SQLite open helper
 * from the configured factory. Room calls the delegate's hooks when the file is created, opened or
 * migrated, and validateMigration compares the live table layout with the expected column maps.
 * clearAllTables empties both tables in one transaction and then compacts the file. The two DAO
 * getters each build their DAO once, under a lock on this database, and return the same instance
 * afterwards.
 */
package tv.fenlebex.library.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import tv.fenlebex.library.db.cache.BaseDao;
import tv.fenlebex.library.db.cache.CacheDao;
import tv.fenlebex.library.db.cache.CacheDaoImpl;
import tv.fenlebex.library.db.cache.UserDao;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Holds the UserDao that userDao() returns; it stays null until the first call. It is volatile
     * so a thread reading it outside the lock sees a fully built object.
     */
    private volatile BaseDao cacheDaoInstance;

    /**
     * Holds the CacheDaoImpl that cacheDao() returns, and is filled lazily and read the same way
     * as the field above.
     */
    private volatile CacheDao userDaoInstance;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 4. The hash that createAllTables writes into room_master_table must equal the first
        // hash string passed after this delegate. Change both together with the table layout.
        final RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types, NOT NULL flags and the primary key must agree with the
                // column map built in validateMigration, or validateMigration throws when the database opens. Backtick quoting
                // lets the SQL keywords default and key serve as column names.
                db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT, `name` TEXT, `nickname` TEXT, `avatar_image_uid` TEXT, `avatar_resource_link` TEXT, `email` TEXT, `age_rating` INTEGER NOT NULL, `birth_date` INTEGER, `gender` TEXT, `default` INTEGER NOT NULL, `auto_login` INTEGER, `auto_sub` INTEGER NOT NULL, `auto_audio` INTEGER NOT NULL, `auto_reminder_time` INTEGER NOT NULL, `tv_recommend` INTEGER NOT NULL, `vod_recommend` INTEGER NOT NULL, `phone_number` TEXT, `message` TEXT, `address` TEXT, `avatar_id` INTEGER NOT NULL, `auth_pin` TEXT, `auto_login_devices` TEXT, `language` TEXT, `language_internal_code` TEXT, `login_pin` TEXT, `user_status` TEXT, `consumer_key` TEXT, `consumer_secret` TEXT, `token` TEXT, `token_secret` TEXT, `region_id` INTEGER NOT NULL, `next_program_info_enabled` INTEGER NOT NULL, `video_over_wifi_only` INTEGER NOT NULL, `last_logged_in` INTEGER NOT NULL, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`key` TEXT NOT NULL, `value` TEXT, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id 42 means OR REPLACE overwrites one row on each create instead
                // of adding rows. On open, Room reads this hash and throws if it matches neither
                // hash string passed to RoomOpenHelper.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0dad59e2e951f6e11ed9043894a29d1a')");
            }

            // Drops only the two data tables. room_master_table is left, and the next
            // createAllTables replaces its hash row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `user`");
                db.execSQL("DROP TABLE IF EXISTS `cache`");
            }

            // Runs after createAllTables, only when the database file is new.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // A null mCallbacks skips the loop. The size is read once before iterating.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // db is stored in mDatabase before internalInitInvalidationTracker(db) and the callbacks' onOpen(db) run.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration steps, so triggers left on the old schema don't fire
                // while tables are altered.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Capacity 36 matches the 36 columns put below. Each Column takes a name, a type
                // affinity, a NOT NULL flag and a primary key position, where 0 means the column
                // is not part of the key.
                final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(36);
                _columnsUser.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
                _columnsUser.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsUser.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0));
                _columnsUser.put("avatar_image_uid", new TableInfo.Column("avatar_image_uid", "TEXT", false, 0));
                _columnsUser.put("avatar_resource_link", new TableInfo.Column("avatar_resource_link", "TEXT", false, 0));
                _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
                _columnsUser.put("age_rating", new TableInfo.Column("age_rating", "INTEGER", true, 0));
                _columnsUser.put("birth_date", new TableInfo.Column("birth_date", "INTEGER", false, 0));
                _columnsUser.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
                _columnsUser.put("default", new TableInfo.Column("default", "INTEGER", true, 0));
                _columnsUser.put("auto_login", new TableInfo.Column("auto_login", "INTEGER", false, 0));
                _columnsUser.put("auto_sub", new TableInfo.Column("auto_sub", "INTEGER", true, 0));
                _columnsUser.put("auto_audio", new TableInfo.Column("auto_audio", "INTEGER", true, 0));
                _columnsUser.put("auto_reminder_time", new TableInfo.Column("auto_reminder_time", "INTEGER", true, 0));
                _columnsUser.put("tv_recommend", new TableInfo.Column("tv_recommend", "INTEGER", true, 0));
                _columnsUser.put("vod_recommend", new TableInfo.Column("vod_recommend", "INTEGER", true, 0));
                _columnsUser.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0));
                _columnsUser.put("message", new TableInfo.Column("message", "TEXT", false, 0));
                _columnsUser.put("address", new TableInfo.Column("address", "TEXT", false, 0));
                _columnsUser.put("avatar_id", new TableInfo.Column("avatar_id", "INTEGER", true, 0));
                _columnsUser.put("auth_pin", new TableInfo.Column("auth_pin", "TEXT", false, 0));
                _columnsUser.put("auto_login_devices", new TableInfo.Column("auto_login_devices", "TEXT", false, 0));
                _columnsUser.put("language", new TableInfo.Column("language", "TEXT", false, 0));
                _columnsUser.put("language_internal_code", new TableInfo.Column("language_internal_code", "TEXT", false, 0));
                _columnsUser.put("login_pin", new TableInfo.Column("login_pin", "TEXT", false, 0));
                _columnsUser.put("user_status", new TableInfo.Column("user_status", "TEXT", false, 0));
                _columnsUser.put("consumer_key", new TableInfo.Column("consumer_key", "TEXT", false, 0));
                _columnsUser.put("consumer_secret", new TableInfo.Column("consumer_secret", "TEXT", false, 0));
                _columnsUser.put("token", new TableInfo.Column("token", "TEXT", false, 0));
                _columnsUser.put("token_secret", new TableInfo.Column("token_secret", "TEXT", false, 0));
                _columnsUser.put("region_id", new TableInfo.Column("region_id", "INTEGER", true, 0));
                _columnsUser.put("next_program_info_enabled", new TableInfo.Column("next_program_info_enabled", "INTEGER", true, 0));
                _columnsUser.put("video_over_wifi_only", new TableInfo.Column("video_over_wifi_only", "INTEGER", true, 0));
                _columnsUser.put("last_logged_in", new TableInfo.Column("last_logged_in", "INTEGER", true, 0));
                // Position 1 makes id the first and only key column, matching PRIMARY KEY(`id`).
                _columnsUser.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsUser.put("valid_from", new TableInfo.Column("valid_from", "INTEGER", false, 0));
                // No foreign keys or indices are declared, so the existing table must have none
                // for equals to succeed.
                final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
                // TableInfo.read builds the layout SQLite reports for the table. equals then
                // compares columns, foreign keys and indices, so an extra, missing or retyped
                // column makes the check fail.
                final TableInfo _existingUser = TableInfo.read(db, "user");
                if (!_infoUser.equals(_existingUser)) {
                    // Throwing here aborts the open, so a migration that leaves the wrong schema
                    // never yields a usable database.
                    throw new IllegalStateException("Migration didn't properly handle user(tv.fenlebex.library.db.model.UserEntity).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                // Four entries for the four cache columns. As in user, only id is the primary key,
                // and key must be NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsCache = new HashMap<String, TableInfo.Column>(4);
                _columnsCache.put("key", new TableInfo.Column("key", "TEXT", true, 0));
                _columnsCache.put("value", new TableInfo.Column("value", "TEXT", false, 0));
                _columnsCache.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsCache.put("valid_from", new TableInfo.Column("valid_from", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCache = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCache = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCache = new TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache);
                final TableInfo _existingCache = TableInfo.read(db, "cache");
                if (!_infoCache.equals(_existingCache)) {
                    throw new IllegalStateException("Migration didn't properly handle cache(tv.fenlebex.library.db.model.CacheEntity).\n"
                            + " Expected:\n" + _infoCache + "\n"
                            + " Found:\n" + _existingCache);
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }
        }, "0dad59e2e951f6e11ed9043894a29d1a", "6f02e1baab8a6465497740492904bdc3");
        // openHelper is set as the callback, so the create, open and upgrade events of the SQLite
        // helper reach the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs run in one transaction, so either both tables end up empty or, if one
            // fails, endTransaction rolls both back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `user`");
            _db.execSQL("DELETE FROM `cache`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The FULL checkpoint copies write-ahead-log pages into the main file before VACUUM.
            // The returned cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction. If the caller already had a transaction
            // open, endTransaction closes only the nested one, inTransaction stays true and the
            // compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views to map. Observers
        // are invalidated for changes to user and cache.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","cache");
    }

    @Override
    public BaseDao userDao() {
        // Fast path without locking once the instance exists.
        if (cacheDaoInstance != null) {
            return cacheDaoInstance;
        } else {
            synchronized(this) {
                // Checked again under the lock because another thread may have created the DAO
                // between the first check and entering synchronized. Without this second check,
                // two UserDao objects could be built.
                if(cacheDaoInstance == null) {
                    cacheDaoInstance = new UserDao(this);
                }
                return cacheDaoInstance;
            }
        }
    }

    /**
     * Same pattern as userDao(). This getter builds a CacheDaoImpl.
     */
    @Override
    public CacheDao cacheDao() {
        if (userDaoInstance != null) {
            return userDaoInstance;
        } else {
            synchronized(this) {
                // The same second check as in userDao(), so only one CacheDaoImpl is created even
                // when several threads race.
                if(userDaoInstance == null) {
                    userDaoInstance = new CacheDaoImpl(this);
                }
                return userDaoInstance;
            }
        }
    }
}
