/*
 * Wires the EPG feature's dependencies by hand. A builder collects the Application and a
 * SharedModelsModule, and the constructor then sets up a factory that asks the module for an
 * EpgViewModel. inject(EPGFragment) hands a view model from that factory to the fragment.
 * inject(DaggerApplication) fills the application's injector fields from five methods, each
 * building a DispatchingAndroidInjector over an empty map of factories. Call builder(), set the
 * application, then call build() before any injection.
 */
package tv.fenlebex.feature.epg.di;

import android.app.Application;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.DaggerApplication;

import java.util.Collections;

import tv.fenlebex.feature.epg.view.EPGFragment;
import tv.fenlebex.feature.epg.view.EpgViewInjector;
import tv.fenlebex.feature.epg.viewModel.EpgViewModel;

public final class EpgSubcomponentImpl implements EpgSubcomponent {

    /**
     * Set once in initialize. The factory it holds caches nothing, so each get() asks the module
     * again.
     */
    private javax.inject.Provider<EpgViewModel> epgViewModelProvider;

    private EpgSubcomponentImpl(EpgSubcomponentBuilder builder) {

        initialize(builder);

    }

    /**
     * The constructor is private, so an instance comes only from this builder's build().
     */
    public static Builder builder() {
        return new EpgSubcomponentBuilder();
    }


    private DispatchingAndroidInjector<android.app.Activity>
    activityInjector() {
        // Each call creates a new injector, so the application gets a distinct instance for every
        // field.
        return dagger.android.DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    private DispatchingAndroidInjector<android.content.BroadcastReceiver>
    broadcastReceiverInjector() {
        return dagger.android.DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    private DispatchingAndroidInjector<android.app.Fragment>
    fragmentInjector() {
        return dagger.android.DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    private DispatchingAndroidInjector<android.app.Service>
    serviceInjector() {
        return dagger.android.DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    private DispatchingAndroidInjector<android.content.ContentProvider>
    contentProviderInjector() {
        return dagger.android.DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    private void initialize(final EpgSubcomponentBuilder builder) {
        // Relies on build() having replaced a null module first. Otherwise the factory would call
        // provideEpgViewModel on null.
        this.epgViewModelProvider = SharedModelsModule_ProvideEpgViewModelFactory.create(builder.sharedModelsModule);
    }

    @Override
    public void inject(DaggerApplication application) {
        injectApplication(application);
    }

    @Override
    public void inject(EPGFragment fragment) {
        injectEpgFragment(fragment);
    }

    /**
     * Gives the application each of the empty injectors. dagger-android's DaggerApplication has no
     * support-fragment injector: the support-library one is not built for androidx fragments.
     */
    private DaggerApplication injectApplication(DaggerApplication instance) {
        dagger.android.DaggerApplication_MembersInjector.injectActivityInjector(instance, activityInjector());
        dagger.android.DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(instance, broadcastReceiverInjector());
        dagger.android.DaggerApplication_MembersInjector.injectFragmentInjector(instance, fragmentInjector());
        dagger.android.DaggerApplication_MembersInjector.injectServiceInjector(instance, serviceInjector());
        dagger.android.DaggerApplication_MembersInjector.injectContentProviderInjector(instance, contentProviderInjector());
        // Runs after all five injector fields are set, marking the application as injected.
        dagger.android.DaggerApplication_MembersInjector.injectSetInjected(instance);
        return instance;
    }

    private EPGFragment injectEpgFragment(EPGFragment instance) {
        // Each injection pulls a fresh result from the provider, so two fragments get view models
        // from two separate module calls.
        EpgViewInjector.injectPresenter(instance, this.epgViewModelProvider.get());
        return instance;
    }

    /**
     * The module field is assigned only inside build(), so build() always supplies a new default
     * SharedModelsModule.
     */
    private static final class EpgSubcomponentBuilder implements Builder {
        private SharedModelsModule sharedModelsModule;

        private Application application;

        @Override
        public Builder application(Application application) {
            return setApplication(application);
        }

        @Override
        public EpgSubcomponent build() {
            if (this.sharedModelsModule == null) {
                this.sharedModelsModule = new SharedModelsModule();
            }
            if (this.application == null) {
                // A missing application fails here, with a message naming android.app.Application.
                throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
            }
            return new EpgSubcomponentImpl(this);
        }

        public EpgSubcomponentBuilder setApplication(Application application) {
            // checkNotNull rejects null at once with a NullPointerException, so a null application
            // never reaches build().
            this.application = dagger.internal.Preconditions.checkNotNull(application);
            return this;
        }


    }
}
