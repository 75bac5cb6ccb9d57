/*
 * Room migration that adds a non-null integer last_logged_in column to the user table, setting 0
 * in every existing row.
 */
package tv.fenlebex.library.db.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AddLastLoggedInMigration extends Migration {

    public AddLastLoggedInMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE user ADD COLUMN last_logged_in INTEGER DEFAULT 0 NOT NULL");
    }
}
