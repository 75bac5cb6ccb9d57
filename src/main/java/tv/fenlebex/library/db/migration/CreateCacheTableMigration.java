/*
 * Room migration that creates the cache table with key, value, id and valid_from columns, id as
 * primary key, key and id non-null.
 */
package tv.fenlebex.library.db.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class CreateCacheTableMigration extends Migration {

    public CreateCacheTableMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE cache (`key` TEXT NOT NULL, value TEXT, `id` TEXT NOT NULL, `valid_from` INTEGER, PRIMARY KEY(`id`))");
    }
}
