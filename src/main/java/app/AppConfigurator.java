/*
 * Hands the initialization manager a hard-coded AppConfig with the caller's context, so every
 * setting, including the development flag, is fixed in code rather than read from the device.
 */
package app;

import android.content.Context;

import tv.fenlebex.library.managers.appconfig.model.AppConfig;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;

public class AppConfigurator {

    public static void configure(Context context) {
        InitializationManager.initialize(context, createConfig());
    }

    private static AppConfig createConfig() {
        final boolean enhancedMode = false;
        final String packageName = "tv.exampleoperator.stb";
        final String id = "BASA";
        final String universe = "stbExampleOperator";
        final String version = "14.2-10-RC6_b259_10_07_2020";
        final boolean development = true;
        // The values are passed by position, so their order here must follow the AppConfig
        // constructor.
        return new AppConfig(enhancedMode, packageName, id, universe, version, development);
    }

}
