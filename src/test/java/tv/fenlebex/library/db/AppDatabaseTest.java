/*
 * Two checks of the app database: a profile and a cache value written and read back through
 * AppDatabaseManager on a worker thread, and a database laid out by hand at schema version 2 that
 * Room upgrades through two migrations.
 */
package tv.fenlebex.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.db.migration.AddLastLoggedInMigration;
import tv.fenlebex.library.db.migration.CreateCacheTableMigration;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {

    @Test
    public void aProfileIsStoredWithItsToken() throws Exception {
        // The manager singletons need the managers started for this test's Application; Core.start
        // restarts them when an earlier test's Application is still held.
        Core.start();
        UserProfile user = new UserProfile();
        user.setProfileId(5005L);
        user.setName("Kim");
        user.setAgeRating(12);
        user.setAutoLoginDevices(new java.util.ArrayList());
        Consumer consumer = new Consumer("key", "secret");
        consumer.setToken("token", "token-secret");
        user.setConsumer(consumer);

        // Save, read and delete run in one worker task, so row 5005 is gone again before the
        // assertions, whatever they find.
        UserProfile stored = Core.background(() -> {
            AppDatabaseManager.getInstance().saveUser(user);
            UserProfile read = AppDatabaseManager.getInstance().getUser(5005);
            AppDatabaseManager.getInstance().deleteUser(5005);
            return read;
        });
        assertEquals(Long.valueOf(5005L), stored.getProfileId());
        assertEquals("Kim", stored.getName());
        assertEquals(12, stored.getAgeRating());
        // The token secret coming back shows the Consumer set on the profile is saved and rebuilt
        // with it.
        assertEquals("token-secret", stored.getConsumer().getTokenSecret());
        assertEquals("v", Core.background(() -> {
            AppDatabaseManager.getInstance().putCacheValue("k", "v");
            return AppDatabaseManager.getInstance().getCacheValue("k");
        }));
    }

    @Test
    public void aVersion2DatabaseIsMigratedToVersion4() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        // The user table as schema version 2 has it, with a TEXT id as primary key; the insert
        // below gives each NOT NULL column a value.
        old.execSQL("CREATE TABLE `user` (`uid` TEXT, `name` TEXT, `nickname` TEXT, `avatar_image_uid` TEXT, `avatar_resource_link` TEXT, `email` TEXT, `age_rating` INTEGER NOT NULL, `birth_date` INTEGER, `gender` TEXT, `default` INTEGER NOT NULL, `auto_login` INTEGER, `auto_sub` INTEGER NOT NULL, `auto_audio` INTEGER NOT NULL, `auto_reminder_time` INTEGER NOT NULL, `tv_recommend` INTEGER NOT NULL, `vod_recommend` INTEGER NOT NULL, `phone_number` TEXT, `message` TEXT, `address` TEXT, `avatar_id` INTEGER NOT NULL, `auth_pin` TEXT, `auto_login_devices` TEXT, `language` TEXT, `language_internal_code` TEXT, `login_pin` TEXT, `user_status` TEXT, `consumer_key` TEXT, `consumer_secret` TEXT, `token` TEXT, `token_secret` TEXT, `region_id` INTEGER NOT NULL, `next_program_info_enabled` INTEGER NOT NULL, `video_over_wifi_only` INTEGER NOT NULL, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
        old.execSQL("INSERT INTO user (name, age_rating, `default`, auto_sub, auto_audio, auto_reminder_time, tv_recommend, vod_recommend, avatar_id, region_id, next_program_info_enabled, video_over_wifi_only, id) VALUES ('Ann', 0, 1, 0, 0, 0, 0, 0, 0, 7, 0, 0, '77')");
        // user_version is what Room reads as the file's schema version, so 2 makes it run the
        // 2-to-3 and then the 3-to-4 migration.
        old.setVersion(2);
        old.close();

        // allowMainThreadQueries lets the DAO calls below run on the test thread; Room opens and
        // migrates the file at the first of them.
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "old.db").allowMainThreadQueries()
                .addMigrations(new AddLastLoggedInMigration(2, 3), new CreateCacheTableMigration(3, 4)).build();

        assertEquals("Ann", db.userDao().getById(77).getDisplayName());
        // Ann's row comes out of the upgrade not marked as logged in.
        assertNull(db.userDao().getLoggedIn());
        // The query returning null rather than failing shows the cache table now exists and starts
        // empty.
        assertNull(db.cacheDao().findByKey("any"));
        Cursor version = db.getOpenHelper().getReadableDatabase().query("PRAGMA user_version");
        version.moveToFirst();
        assertEquals(4, version.getInt(0));
        version.close();
        db.close();
    }
}
