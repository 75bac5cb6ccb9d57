package tv.fenlebex.feature.epg.di;

import android.app.Application;

/**
 * The EPG feature's injector, built for the application (EpgSubcomponentImpl).
 */
public interface EpgSubcomponent {

    interface Builder {
        Builder application(Application application);

        EpgSubcomponent build();
    }
}
