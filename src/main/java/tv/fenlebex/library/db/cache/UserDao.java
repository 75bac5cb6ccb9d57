/*
 * Maps UserEntity objects to rows of the `user` table and back through Room's SQLite layer. The
 * constructor builds four reusable helpers on the shared RoomDatabase. An INSERT OR REPLACE
 * adapter and an UPDATE OR REPLACE adapter bind the same 36 entity values by position, and two
 * shared statements delete one row or zero `last_logged_in` on every row. Each write runs inside
 * its own beginTransaction()/endTransaction() bracket. Each read acquires a pooled query, walks a
 * cursor, rebuilds entities column by column through the date, gender, string-list and user-type
 * converters, and releases both in finally. The `last_logged_in` column ties clearLastLoggedIn(),
 * which sets it to 0 everywhere, to getLoggedIn(), which matches only rows where it equals 1.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.db.entity.converter.DateConverter;
import tv.fenlebex.library.db.entity.converter.GenderConverter;
import tv.fenlebex.library.db.entity.converter.StringListConverter;
import tv.fenlebex.library.db.entity.converter.UserTypeConverter;
import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.UserStatus;

/**
 * Extends BaseDao. insertAll and updateAll are package-private overrides, and upsertAll keeps the
 * base logic but wraps it in a transaction here.
 */
public final class UserDao extends BaseDao {
    /**
     * The one database that every adapter, shared statement, transaction call and query below is
     * bound to.
     */
    private final RoomDatabase __db;
    /**
     * Uses INSERT OR REPLACE, so a new row that conflicts with an existing row on a unique or
     * primary key replaces that row instead of failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUserEntity;
    /**
     * Updates the row whose `id` equals the entity's getId(). Its statement takes 37 parameters:
     * the 36 column values plus the WHERE key.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserEntity;
    /**
     * One compiled DELETE shared by all deleteById calls. Every acquire() must be paired with a
     * release() so the statement can be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    /**
     * One compiled UPDATE with no parameters, shared by all clearLastLoggedIn calls, under the
     * same acquire/release pairing.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearLastLoggedIn;
    /**
     * The date converter is held as an instance, while the gender, string-list and user-type
     * converters are called statically. Both adapters and all three read methods share this single
     * instance.
     */
    private final DateConverter __dateConverter = new DateConverter();

    /**
     * Runs no SQL. It only creates the helpers, each of which supplies its SQL through
     * createQuery() and is executed later by the methods below.
     */
    public UserDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
            @Override
            public String createQuery() {
                // The 36 column names and the 36 placeholders must stay in the same order as the
                // bind indexes in bind(). Adding or moving a column means changing both, or every
                // later value shifts into the wrong column.
                return "INSERT OR REPLACE INTO `user`(`uid`,`name`,`nickname`,`avatar_image_uid`,`avatar_resource_link`,`email`,`age_rating`,`birth_date`,`gender`,`default`,`auto_login`,`auto_sub`,`auto_audio`,`auto_reminder_time`,`tv_recommend`,`vod_recommend`,`phone_number`,`message`,`address`,`avatar_id`,`auth_pin`,`auto_login_devices`,`language`,`language_internal_code`,`login_pin`,`user_status`,`consumer_key`,`consumer_secret`,`token`,`token_secret`,`region_id`,`next_program_info_enabled`,`video_over_wifi_only`,`last_logged_in`,`id`,`valid_from`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserEntity value) {
                // The null check keeps null out of bindString and stores SQL NULL instead. Index 1
                // is the first listed column, `uid`, so getUsername() lands there.
                if (value.getUsername() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUsername());
                }

                if (value.getDisplayName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDisplayName());
                }

                if (value.getEmail() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEmail());
                }

                if (value.getAvatarUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAvatarUrl());
                }

                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }

                if (value.getCountry() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCountry());
                }

                // Primitive getters need no null check. getAge() is written to `age_rating`, the
                // seventh column.
                stmt.bindLong(7, value.getAge());
                // The date is converted to a nullable Long first. A null from the converter
                // becomes SQL NULL in `birth_date`, and any other value is stored as a long.
                Long _tmp = __dateConverter.toDbValue(value.getBirthDate());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    // longValue() is reached only after the null check, so a null Long is never
                    // unboxed.
                    stmt.bindLong(8, _tmp.longValue());
                }

                // The Gender value is turned into text by the static converter. A null result
                // stores NULL in `gender`.
                String _tmp_1 = GenderConverter.toDbValue(value.getProfile());
                if (_tmp_1 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_1);
                }

                // Plain booleans are stored as integers: true binds 1 and false binds 0, here in
                // `default`.
                stmt.bindLong(10, (long) (value.isVerified() ? 1 : 0));
                // getSubscribed() returns a Boolean that can be null, so this value has three
                // states. Null binds NULL, TRUE binds 1 and FALSE binds 0 in `auto_login`, and the
                // read methods keep the null when they rebuild the entity.
                Integer _tmp_2;
                if (value.getSubscribed() == null) {
                    _tmp_2 = null;
                } else {
                    // booleanValue() runs only when getSubscribed() was non-null, so the unboxing
                    // cannot see a null.
                    _tmp_2 = value.getSubscribed().booleanValue() ? 1 : 0;
                }

                if (_tmp_2 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp_2.intValue());
                }

                // Indexes 12 and 13 are booleans stored as 1/0 in `auto_sub` and `auto_audio`.
                // Index 14 stores the numeric getLevel() in `auto_reminder_time`.
                stmt.bindLong(12, (long) (value.isActive() ? 1 : 0));
                stmt.bindLong(13, (long) (value.isPremium() ? 1 : 0));
                stmt.bindLong(14, value.getLevel());
                stmt.bindLong(15, (long) (value.isNotificationsEnabled() ? 1 : 0));
                stmt.bindLong(16, (long) (value.isParentalControl() ? 1 : 0));
                if (value.getLanguage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getLanguage());
                }

                if (value.getTimezone() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimezone());
                }

                if (value.getLocale() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getLocale());
                }

                // getLastSyncTime() is a primitive long stored in `avatar_id`, so this column is
                // never NULL on write.
                stmt.bindLong(20, value.getLastSyncTime());
                if (value.getSessionToken() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getSessionToken());
                }

                // The role list is flattened into one string by the list converter and kept in
                // `auto_login_devices`. A null result stores NULL.
                String _tmp_3 = StringListConverter.toDbValue(value.getRoles());
                if (_tmp_3 == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, _tmp_3);
                }

                // Indexes 23 to 25 bind first name, last name and address as text into `language`,
                // `language_internal_code` and `login_pin`.
                if (value.getFirstName() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getFirstName());
                }

                if (value.getLastName() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getLastName());
                }

                if (value.getAddress() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getAddress());
                }

                // The user type is converted to text for `user_status`. The read side turns that
                // text back into a UserStatus.
                String _tmp_4 = UserTypeConverter.toDbValue(value.getType());
                if (_tmp_4 == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, _tmp_4);
                }

                if (value.getNickname() == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.getNickname());
                }

                if (value.getCity() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getCity());
                }

                if (value.getZipCode() == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, value.getZipCode());
                }

                if (value.getRegion() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getRegion());
                }

                // Index 31 holds the rating in `region_id`. Indexes 32 to 34 are booleans written
                // as 1/0, and 34 feeds `last_logged_in`, the column that getLoggedIn() filters on.
                // For example, an entity whose isLockedOut() is true is stored with
                // `last_logged_in` = 1.
                stmt.bindLong(31, value.getRating());
                stmt.bindLong(32, (long) (value.isHidden() ? 1 : 0));
                stmt.bindLong(33, (long) (value.isDeleted() ? 1 : 0));
                stmt.bindLong(34, (long) (value.isLockedOut() ? 1 : 0));
                // getId() is bound as text into `id`. This is the same value the update adapter
                // uses as its WHERE key.
                if (value.getId() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.getId());
                }

                // `valid_from` is the last column, so it is bound last at index 36 to match its
                // position in createQuery().
                Long _tmp_5 = __dateConverter.toDbValue(value.getValidFrom());
                if (_tmp_5 == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindLong(36, _tmp_5.longValue());
                }
            }
        };
        // Binds the same 36 values in the same order as the insert adapter, then binds the id
        // again for the WHERE clause. Both bind bodies must change together whenever a column is
        // added or moved.
        this.__updateAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means that if the new values clash with a unique constraint on
                // another row, that row is replaced instead of the update failing. If no row has
                // the given `id`, nothing changes and no error is raised.
                return "UPDATE OR REPLACE `user` SET `uid` = ?,`name` = ?,`nickname` = ?,`avatar_image_uid` = ?,`avatar_resource_link` = ?,`email` = ?,`age_rating` = ?,`birth_date` = ?,`gender` = ?,`default` = ?,`auto_login` = ?,`auto_sub` = ?,`auto_audio` = ?,`auto_reminder_time` = ?,`tv_recommend` = ?,`vod_recommend` = ?,`phone_number` = ?,`message` = ?,`address` = ?,`avatar_id` = ?,`auth_pin` = ?,`auto_login_devices` = ?,`language` = ?,`language_internal_code` = ?,`login_pin` = ?,`user_status` = ?,`consumer_key` = ?,`consumer_secret` = ?,`token` = ?,`token_secret` = ?,`region_id` = ?,`next_program_info_enabled` = ?,`video_over_wifi_only` = ?,`last_logged_in` = ?,`id` = ?,`valid_from` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserEntity value) {
                // Positions 1 to 36 mirror the insert adapter's bind exactly. Only position 37 is
                // extra.
                if (value.getUsername() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUsername());
                }

                if (value.getDisplayName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDisplayName());
                }

                if (value.getEmail() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getEmail());
                }

                if (value.getAvatarUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAvatarUrl());
                }

                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }

                if (value.getCountry() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCountry());
                }

                // As on insert, the three primitive or converter-backed values at indexes 7 to 9
                // follow the nullable strings.
                stmt.bindLong(7, value.getAge());
                Long _tmp = __dateConverter.toDbValue(value.getBirthDate());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp.longValue());
                }

                String _tmp_1 = GenderConverter.toDbValue(value.getProfile());
                if (_tmp_1 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_1);
                }

                // Same 1/0 encoding as on insert, so a row written by either adapter reads back
                // the same way.
                stmt.bindLong(10, (long) (value.isVerified() ? 1 : 0));
                Integer _tmp_2;
                // The same three-state handling as on insert keeps a null Boolean stored as NULL
                // instead of 0.
                if (value.getSubscribed() == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = value.getSubscribed().booleanValue() ? 1 : 0;
                }

                if (_tmp_2 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp_2.intValue());
                }

                stmt.bindLong(12, (long) (value.isActive() ? 1 : 0));
                stmt.bindLong(13, (long) (value.isPremium() ? 1 : 0));
                stmt.bindLong(14, value.getLevel());
                stmt.bindLong(15, (long) (value.isNotificationsEnabled() ? 1 : 0));
                stmt.bindLong(16, (long) (value.isParentalControl() ? 1 : 0));
                if (value.getLanguage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getLanguage());
                }

                if (value.getTimezone() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimezone());
                }

                if (value.getLocale() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getLocale());
                }

                stmt.bindLong(20, value.getLastSyncTime());
                if (value.getSessionToken() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getSessionToken());
                }

                String _tmp_3 = StringListConverter.toDbValue(value.getRoles());
                if (_tmp_3 == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, _tmp_3);
                }

                if (value.getFirstName() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getFirstName());
                }

                if (value.getLastName() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getLastName());
                }

                if (value.getAddress() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getAddress());
                }

                String _tmp_4 = UserTypeConverter.toDbValue(value.getType());
                if (_tmp_4 == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, _tmp_4);
                }

                if (value.getNickname() == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.getNickname());
                }

                if (value.getCity() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getCity());
                }

                if (value.getZipCode() == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, value.getZipCode());
                }

                if (value.getRegion() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getRegion());
                }

                stmt.bindLong(31, value.getRating());
                stmt.bindLong(32, (long) (value.isHidden() ? 1 : 0));
                stmt.bindLong(33, (long) (value.isDeleted() ? 1 : 0));
                stmt.bindLong(34, (long) (value.isLockedOut() ? 1 : 0));
                // This first getId() binding writes the `id` column itself, so an unchanged id
                // leaves the key as it was.
                if (value.getId() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.getId());
                }

                Long _tmp_5 = __dateConverter.toDbValue(value.getValidFrom());
                if (_tmp_5 == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindLong(36, _tmp_5.longValue());
                }

                // parameter of the WHERE `id` = ? clause
                if (value.getId() == null) {
                    // A null id binds NULL. Since `id = NULL` is never true in SQL, such an entity
                    // updates no row.
                    stmt.bindNull(37);
                } else {
                    stmt.bindString(37, value.getId());
                }

            }
        };
        // Created once in the constructor and reused for every deleteById call.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The single placeholder is filled with the long passed to deleteById.
                String _query = "DELETE FROM user WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearLastLoggedIn = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row in `user` gets `last_logged_in` = 0 and
                // the statement takes no parameters.
                String _query = "UPDATE user set last_logged_in = 0";
                return _query;
            }
        };
    }

    /**
     * Writes the whole list with the insert adapter between beginTransaction() and endTransaction(). setTransactionSuccessful() is reached only if
     * every row is written without throwing.
     */
    @Override
    void insertAll(List<UserEntity> users) {
        // Fails fast when called from inside a suspending transaction, before any transaction is
        // opened.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            // An empty list runs no bind. It still passes through the same beginTransaction()/setTransactionSuccessful()/endTransaction() bracket.
            this.__insertionAdapterOfUserEntity.insert(users);
            this.__db.setTransactionSuccessful();
        } finally {
            // endTransaction() is in finally, so it runs on both success and failure. setTransactionSuccessful() is skipped when executeUpdateDelete()
            // throws.
            this.__db.endTransaction();
        }

    }

    /**
     * Updates each entity by its id inside one transaction. Entities with no matching row are
     * passed over without error, and the count that handleMultiple returns is discarded.
     */
    @Override
    void updateAll(List<UserEntity> users) {
        // The same suspend check as the other writes, made before the transaction opens.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            // Each element is bound and executed in list order on the shared update statement. A
            // throw partway through leaves setTransactionSuccessful() unreached, so
            // endTransaction() rolls back the updates already made.
            this.__updateAdapterOfUserEntity.handleMultiple(users);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Runs the base class upsertAll inside one beginTransaction()/setTransactionSuccessful()/endTransaction() bracket. Unlike the other write
     * methods, it does not call assertNotSuspendingTransaction() first.
     */
    @Override
    public void upsertAll(List<UserEntity> users) {
        // setTransactionSuccessful() is reached only when super.upsertAll returns normally. An exception skips it but
        // still reaches endTransaction().
        this.__db.beginTransaction();

        try {
            // Any writes that super.upsertAll makes through __db commit together or roll back
            // together with this bracket.
            super.upsertAll(users);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Deletes the rows matched by `id = ?` with the long bound. If none match, nothing is deleted,
     * no error is raised, and the count from executeUpdateDelete() is not returned.
     */
    @Override
    public void deleteById(long id) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
        // The parameter is bound right after acquire() and before beginTransaction(), so the statement is fully
        // set up before the bracket opens.
        _stmt.bindLong(1, id);
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Release comes after endTransaction() in the same finally block. The shared statement is returned
            // on every exit path, including when executeUpdateDelete() throws.
            this.__preparedStmtOfDeleteById.release(_stmt);
        }

    }

    /**
     * Resets the flag on all rows with one statement, so afterwards getLoggedIn() returns null
     * until a row is written with `last_logged_in` = 1 again. On an empty table it changes
     * nothing.
     */
    @Override
    public void clearLastLoggedIn() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClearLastLoggedIn.acquire();
        // Unlike deleteById, there is nothing to bind, so the transaction opens right after
        // acquire().
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // The shared statement is released after endTransaction() on success and on failure
            // alike.
            this.__preparedStmtOfClearLastLoggedIn.release(_stmt);
        }

    }

    /**
     * Returns the first row whose `id` matches, or null when the cursor is empty. Only
     * moveToFirst() is used, so any further matching rows are ignored.
     */
    @Override
    public UserEntity getById(long userId) {
        String _sql = "SELECT * FROM user WHERE id=?";
        // Borrows a pooled query object sized for one argument. It is handed back with release()
        // in the finally block.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The long userId is bound before the query runs, while the read below takes `id` back as
        // a String.
        _statement.bindLong(1, userId);
        this.__db.assertNotSuspendingTransaction();
        UserEntity _result = null;
        Cursor _cursor = DBUtil.query(this.__db, _statement, false);

        try {
            // Column positions are looked up by name once, before any row is read. If any of the
            // 36 names is missing from the result, getColumnIndexOrThrow throws, and the finally
            // block still closes the cursor.
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
            int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_image_uid");
            int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_resource_link");
            int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
            int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age_rating");
            int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birth_date");
            int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
            int _cursorIndexOfIsClientAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login");
            int _cursorIndexOfIsSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_sub");
            int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_audio");
            int _cursorIndexOfIsPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_reminder_time");
            int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_recommend");
            int _cursorIndexOfNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_recommend");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
            int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
            int _cursorIndexOfSessionToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_pin");
            int _cursorIndexOfRoles = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login_devices");
            int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "language_internal_code");
            int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "login_pin");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
            int _cursorIndexOfNickname_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_key");
            int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_secret");
            int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "token_secret");
            int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "region_id");
            int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "next_program_info_enabled");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "video_over_wifi_only");
            int _cursorIndexOfIsLockedOut = CursorUtil.getColumnIndexOrThrow(_cursor, "last_logged_in");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_from");
            // A false return means no row matched, which leaves _result null.
            if (_cursor.moveToFirst()) {
                String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUid);
                String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfName);
                String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                String _tmpAvatarUrl;
                _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
                String _tmpAvatarPath;
                _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
                String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                int _tmpAge;
                _tmpAge = _cursor.getInt(_cursorIndexOfAge);
                // isNull is checked first so that a NULL `birth_date` reaches the date converter
                // as null rather than as a number.
                Long _tmp;
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfBirthDate);
                }

                Date _tmpBirthDate;
                _tmpBirthDate = this.__dateConverter.fromDbValue(_tmp);
                Gender _tmpProfile;
                // The `gender` text goes straight to the static converter, which produces the
                // Gender value.
                _tmpProfile = GenderConverter.fromDbValue(_cursor.getString(_cursorIndexOfGender));
                boolean _tmpIsClientAdmin;
                // Any nonzero integer counts as true: 1, 2 and -1 all give true, and only 0 gives
                // false.
                _tmpIsClientAdmin = _cursor.getInt(_cursorIndexOfIsClientAdmin) != 0;
                Integer _tmp_1;
                // `auto_login` is the one flag read as a nullable Integer, matching the
                // three-state Boolean written at index 11. NULL gives null, 0 gives FALSE and any
                // other value gives TRUE.
                if (_cursor.isNull(_cursorIndexOfIsVerified)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsVerified);
                }

                Boolean _tmpIsVerified = _tmp_1 == null ? null : Boolean.valueOf(_tmp_1.intValue() != 0);
                boolean _tmpIsSubscribed;
                _tmpIsSubscribed = _cursor.getInt(_cursorIndexOfIsSubscribed) != 0;
                boolean _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
                int _tmpIsPremium;
                // `auto_reminder_time` is read as a plain int rather than a boolean, because index
                // 14 stores a number.
                _tmpIsPremium = _cursor.getInt(_cursorIndexOfIsPremium);
                boolean _tmpLevel;
                _tmpLevel = _cursor.getInt(_cursorIndexOfLevel) != 0;
                boolean _tmpNotificationsEnabled;
                _tmpNotificationsEnabled = _cursor.getInt(_cursorIndexOfNotificationsEnabled) != 0;
                String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                String _tmpTimezone;
                _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
                String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                long _tmpLastSyncTime;
                // Read with getLong to match the long written at index 20.
                _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfLastSyncTime);
                String _tmpSessionToken;
                _tmpSessionToken = _cursor.getString(_cursorIndexOfSessionToken);
                ArrayList<String> _tmpRoles;
                // The stored string is expanded back into an ArrayList by the list converter.
                _tmpRoles = StringListConverter.fromDbValue(_cursor.getString(_cursorIndexOfRoles));
                String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                UserStatus _tmpType;
                // The `user_status` text is converted back to a UserStatus.
                _tmpType = UserTypeConverter.fromDbValue(_cursor.getString(_cursorIndexOfType));
                String _tmpNickname_1;
                _tmpNickname_1 = _cursor.getString(_cursorIndexOfNickname_1);
                String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                String _tmpZipCode;
                _tmpZipCode = _cursor.getString(_cursorIndexOfZipCode);
                String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                int _tmpRating;
                _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                boolean _tmpHidden;
                _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
                boolean _tmpDeleted;
                _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
                boolean _tmpIsLockedOut;
                // `last_logged_in` becomes a boolean. The 1 that getLoggedIn() selects on gives
                // true, and the 0 left by clearLastLoggedIn() gives false.
                _tmpIsLockedOut = _cursor.getInt(_cursorIndexOfIsLockedOut) != 0;
                String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // The constructor takes 35 values with the id first, although `id` is the 35th
                // column. The argument order here, not the column order, decides which field
                // receives each value.
                _result = new UserEntity(_tmpId, _tmpUsername, _tmpDisplayName, _tmpNickname, _tmpAvatarUrl, _tmpAvatarPath, _tmpEmail, _tmpAge, _tmpBirthDate, _tmpProfile, _tmpIsClientAdmin, _tmpIsVerified, _tmpIsSubscribed, _tmpActive, _tmpIsPremium, _tmpLevel, _tmpNotificationsEnabled, _tmpLanguage, _tmpTimezone, _tmpLocale, _tmpLastSyncTime, _tmpSessionToken, _tmpRoles, _tmpFirstName, _tmpLastName, _tmpAddress, _tmpType, _tmpNickname_1, _tmpCity, _tmpZipCode, _tmpRegion, _tmpRating, _tmpHidden, _tmpDeleted, _tmpIsLockedOut);
                // `valid_from` is not a constructor argument, so it is read after the entity
                // exists and applied with setValidFrom().
                Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfValidFrom);
                }

                _result.setValidFrom(this.__dateConverter.fromDbValue(_tmp_2));
            }
        } finally {
            // The cursor is closed before _statement.release(), and both steps run even when reading a
            // row throws.
            _cursor.close();
            _statement.release();
        }

        // Null here means no row had the requested id.
        return _result;
    }

    /**
     * Reads every row of `user` in cursor order. An empty table yields an empty list, never null.
     */
    @Override
    public List<UserEntity> getAll() {
        String _sql = "SELECT * FROM user";
        // Takes zero arguments because the SQL has no placeholders.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false);

        try {
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
            int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_image_uid");
            int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_resource_link");
            int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
            int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age_rating");
            int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birth_date");
            int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
            int _cursorIndexOfIsClientAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login");
            int _cursorIndexOfIsSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_sub");
            int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_audio");
            int _cursorIndexOfIsPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_reminder_time");
            int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_recommend");
            int _cursorIndexOfNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_recommend");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
            int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
            int _cursorIndexOfSessionToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_pin");
            int _cursorIndexOfRoles = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login_devices");
            int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "language_internal_code");
            int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "login_pin");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
            int _cursorIndexOfNickname_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_key");
            int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_secret");
            int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "token_secret");
            int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "region_id");
            int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "next_program_info_enabled");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "video_over_wifi_only");
            int _cursorIndexOfIsLockedOut = CursorUtil.getColumnIndexOrThrow(_cursor, "last_logged_in");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_from");
            // The list is pre-sized to the row count so adding items does not grow it. For
            // example, 3 rows give a capacity of 3.
            List<UserEntity> _result = new ArrayList<>(_cursor.getCount());

            // The cursor starts before the first row, so the first moveToNext() lands on row one
            // and the loop ends after the last row. Each pass builds a fresh set of locals.
            while (_cursor.moveToNext()) {
                String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUid);
                String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfName);
                String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                String _tmpAvatarUrl;
                _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
                String _tmpAvatarPath;
                _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
                String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                int _tmpAge;
                _tmpAge = _cursor.getInt(_cursorIndexOfAge);
                Long _tmp;
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfBirthDate);
                }

                Date _tmpBirthDate;
                _tmpBirthDate = this.__dateConverter.fromDbValue(_tmp);
                Gender _tmpProfile;
                _tmpProfile = GenderConverter.fromDbValue(_cursor.getString(_cursorIndexOfGender));
                boolean _tmpIsClientAdmin;
                _tmpIsClientAdmin = _cursor.getInt(_cursorIndexOfIsClientAdmin) != 0;
                Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsVerified)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsVerified);
                }

                Boolean _tmpIsVerified = _tmp_1 == null ? null : Boolean.valueOf(_tmp_1.intValue() != 0);
                boolean _tmpIsSubscribed;
                _tmpIsSubscribed = _cursor.getInt(_cursorIndexOfIsSubscribed) != 0;
                boolean _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
                int _tmpIsPremium;
                _tmpIsPremium = _cursor.getInt(_cursorIndexOfIsPremium);
                boolean _tmpLevel;
                _tmpLevel = _cursor.getInt(_cursorIndexOfLevel) != 0;
                boolean _tmpNotificationsEnabled;
                _tmpNotificationsEnabled = _cursor.getInt(_cursorIndexOfNotificationsEnabled) != 0;
                String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                String _tmpTimezone;
                _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
                String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                long _tmpLastSyncTime;
                _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfLastSyncTime);
                String _tmpSessionToken;
                _tmpSessionToken = _cursor.getString(_cursorIndexOfSessionToken);
                ArrayList<String> _tmpRoles;
                _tmpRoles = StringListConverter.fromDbValue(_cursor.getString(_cursorIndexOfRoles));
                String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                UserStatus _tmpType;
                _tmpType = UserTypeConverter.fromDbValue(_cursor.getString(_cursorIndexOfType));
                String _tmpNickname_1;
                _tmpNickname_1 = _cursor.getString(_cursorIndexOfNickname_1);
                String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                String _tmpZipCode;
                _tmpZipCode = _cursor.getString(_cursorIndexOfZipCode);
                String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                int _tmpRating;
                _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                boolean _tmpHidden;
                _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
                boolean _tmpDeleted;
                _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
                boolean _tmpIsLockedOut;
                _tmpIsLockedOut = _cursor.getInt(_cursorIndexOfIsLockedOut) != 0;
                String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // Built with the same 35-argument order as in getById, giving one new entity per
                // row.
                UserEntity _item = new UserEntity(_tmpId, _tmpUsername, _tmpDisplayName, _tmpNickname, _tmpAvatarUrl, _tmpAvatarPath, _tmpEmail, _tmpAge, _tmpBirthDate, _tmpProfile, _tmpIsClientAdmin, _tmpIsVerified, _tmpIsSubscribed, _tmpActive, _tmpIsPremium, _tmpLevel, _tmpNotificationsEnabled, _tmpLanguage, _tmpTimezone, _tmpLocale, _tmpLastSyncTime, _tmpSessionToken, _tmpRoles, _tmpFirstName, _tmpLastName, _tmpAddress, _tmpType, _tmpNickname_1, _tmpCity, _tmpZipCode, _tmpRegion, _tmpRating, _tmpHidden, _tmpDeleted, _tmpIsLockedOut);
                Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfValidFrom);
                }

                // `valid_from` is applied before the item is added, so every entity in the list
                // already carries it.
                _item.setValidFrom(this.__dateConverter.fromDbValue(_tmp_2));
                _result.add(_item);
            }

            // The list is returned from inside try. The finally still closes the cursor and runs
            // _statement.release() before the caller receives it.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row with `last_logged_in` = 1, or null if there is none. If several rows
     * have it set, SQLite decides which comes first, because the query has no ORDER BY.
     */
    @Override
    public UserEntity getLoggedIn() {
        // Only the exact value 1 matches. A row holding 2 would read back as true below but is not
        // selected here.
        String _sql = "SELECT * FROM user WHERE last_logged_in = 1";
        // The filter value is written into the SQL, so the query takes no arguments.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        UserEntity _result = null;
        Cursor _cursor = DBUtil.query(this.__db, _statement, false);

        try {
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
            int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_image_uid");
            int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_resource_link");
            int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
            int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age_rating");
            int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birth_date");
            int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
            int _cursorIndexOfIsClientAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login");
            int _cursorIndexOfIsSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_sub");
            int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_audio");
            int _cursorIndexOfIsPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_reminder_time");
            int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_recommend");
            int _cursorIndexOfNotificationsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_recommend");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
            int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
            int _cursorIndexOfSessionToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_pin");
            int _cursorIndexOfRoles = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_login_devices");
            int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "language_internal_code");
            int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "login_pin");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
            int _cursorIndexOfNickname_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_key");
            int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "consumer_secret");
            int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "token_secret");
            int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "region_id");
            int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "next_program_info_enabled");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "video_over_wifi_only");
            int _cursorIndexOfIsLockedOut = CursorUtil.getColumnIndexOrThrow(_cursor, "last_logged_in");
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_from");
            // Only the first matching row is turned into an entity.
            if (_cursor.moveToFirst()) {
                String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUid);
                String _tmpDisplayName;
                _tmpDisplayName = _cursor.getString(_cursorIndexOfName);
                String _tmpNickname;
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                String _tmpAvatarUrl;
                _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
                String _tmpAvatarPath;
                _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
                String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                int _tmpAge;
                _tmpAge = _cursor.getInt(_cursorIndexOfAge);
                Long _tmp;
                if (_cursor.isNull(_cursorIndexOfBirthDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfBirthDate);
                }

                Date _tmpBirthDate;
                _tmpBirthDate = this.__dateConverter.fromDbValue(_tmp);
                Gender _tmpProfile;
                _tmpProfile = GenderConverter.fromDbValue(_cursor.getString(_cursorIndexOfGender));
                boolean _tmpIsClientAdmin;
                _tmpIsClientAdmin = _cursor.getInt(_cursorIndexOfIsClientAdmin) != 0;
                Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsVerified)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsVerified);
                }

                Boolean _tmpIsVerified = _tmp_1 == null ? null : Boolean.valueOf(_tmp_1.intValue() != 0);
                boolean _tmpIsSubscribed;
                _tmpIsSubscribed = _cursor.getInt(_cursorIndexOfIsSubscribed) != 0;
                boolean _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
                int _tmpIsPremium;
                _tmpIsPremium = _cursor.getInt(_cursorIndexOfIsPremium);
                boolean _tmpLevel;
                _tmpLevel = _cursor.getInt(_cursorIndexOfLevel) != 0;
                boolean _tmpNotificationsEnabled;
                _tmpNotificationsEnabled = _cursor.getInt(_cursorIndexOfNotificationsEnabled) != 0;
                String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                String _tmpTimezone;
                _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
                String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                long _tmpLastSyncTime;
                _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfLastSyncTime);
                String _tmpSessionToken;
                _tmpSessionToken = _cursor.getString(_cursorIndexOfSessionToken);
                ArrayList<String> _tmpRoles;
                _tmpRoles = StringListConverter.fromDbValue(_cursor.getString(_cursorIndexOfRoles));
                String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                UserStatus _tmpType;
                _tmpType = UserTypeConverter.fromDbValue(_cursor.getString(_cursorIndexOfType));
                String _tmpNickname_1;
                _tmpNickname_1 = _cursor.getString(_cursorIndexOfNickname_1);
                String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                String _tmpZipCode;
                _tmpZipCode = _cursor.getString(_cursorIndexOfZipCode);
                String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                int _tmpRating;
                _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                boolean _tmpHidden;
                _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
                boolean _tmpDeleted;
                _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
                boolean _tmpIsLockedOut;
                _tmpIsLockedOut = _cursor.getInt(_cursorIndexOfIsLockedOut) != 0;
                String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                // The same 35-argument construction as in getById and getAll.
                _result = new UserEntity(_tmpId, _tmpUsername, _tmpDisplayName, _tmpNickname, _tmpAvatarUrl, _tmpAvatarPath, _tmpEmail, _tmpAge, _tmpBirthDate, _tmpProfile, _tmpIsClientAdmin, _tmpIsVerified, _tmpIsSubscribed, _tmpActive, _tmpIsPremium, _tmpLevel, _tmpNotificationsEnabled, _tmpLanguage, _tmpTimezone, _tmpLocale, _tmpLastSyncTime, _tmpSessionToken, _tmpRoles, _tmpFirstName, _tmpLastName, _tmpAddress, _tmpType, _tmpNickname_1, _tmpCity, _tmpZipCode, _tmpRegion, _tmpRating, _tmpHidden, _tmpDeleted, _tmpIsLockedOut);
                Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfValidFrom)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfValidFrom);
                }

                // `valid_from` is set last, as in the other read methods.
                _result.setValidFrom(this.__dateConverter.fromDbValue(_tmp_2));
            }
        } finally {
            // The cursor and then the pooled query are released whether or not a row was found and
            // whether or not reading threw.
            _cursor.close();
            _statement.release();
        }

        // Null means no row currently has `last_logged_in` = 1, as happens right after
        // clearLastLoggedIn().
        return _result;
    }
}
