package tv.fenlebex.library.db.legacy;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;

/**
 * Migration of the users from old to new data structure
 */
public class LegacyUserMigrator {
    private final  static String TAG = LegacyUserMigrator.class.getSimpleName();

    /**
     * Checks whether the database file has already been created
     * @param context application context
     * @return whether the database file exists
     */
    public static boolean hasLegacyDatabase(Context context){
        // Must use the same file name as AppDatabaseManager, or the migration check looks at the
        // wrong file.
        return context.getDatabasePath("bee-database.db").exists();
    }

    /**
     * Migrates users from internal shared preferences into the database
     * @param context application context
     */
    public static void migrateUsers(Context context){
        Logger.debug(TAG, "Starting users migration...");

        // Runs only while the file is absent. Saving the first user creates it, so later calls
        // skip the migration.
        if (!hasLegacyDatabase(context)){
            Logger.debug(TAG, "Database doesn't exist");
            String userListString = SharedPreferenceStore.create().getString(PreferenceKey.USERS.toString(), context);

            if (userListString != null){
                Logger.debug(TAG, "User list is present in shared preferences");
                Gson gson = new Gson();
                List<UserProfile> users = gson.fromJson(userListString, new TypeToken<ArrayList<UserProfile>>(){}.getType());

                // Gson returns null for JSON null.
                if (users != null){
                    Logger.info(TAG, "Migrating users from shared preferences, size: " + users.size());
                    // Users are saved one at a time. If one save throws, earlier users stay stored
                    // and the file exists, so a later call skips the rest.
                    for (UserProfile user : users)
                        AppDatabaseManager.getInstance().saveUser(user);
                }
            }
        }
    }
}
