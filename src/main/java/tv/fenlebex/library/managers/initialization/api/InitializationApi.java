/*
 * Contract that gives library code the app's activity, context, files directory and AppConfig
 * settings.
 */
package tv.fenlebex.library.managers.initialization.api;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import tv.fenlebex.library.managers.appconfig.model.AppConfig;

public interface InitializationApi {

    void setActivity(Activity activity);

    File getFilesDir();

    Context getContext();

    AppConfig getSettings();
}
