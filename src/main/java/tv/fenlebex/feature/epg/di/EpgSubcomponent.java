package tv.fenlebex.feature.epg.di;

import android.app.Application;

import dagger.android.DaggerApplication;

import tv.fenlebex.feature.epg.view.EPGFragment;

/**
 * The EPG feature's injector, built for the application (EpgSubcomponentImpl).
 */
public interface EpgSubcomponent {

    void inject(DaggerApplication application);

    void inject(EPGFragment fragment);

    interface Builder {
        Builder application(Application application);

        EpgSubcomponent build();
    }
}
