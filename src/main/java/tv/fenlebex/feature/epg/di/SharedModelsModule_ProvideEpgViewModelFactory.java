package tv.fenlebex.feature.epg.di;

import tv.fenlebex.feature.epg.viewModel.EpgViewModel;

/**
 * Nothing is cached in this class; every get() call reaches the module again.
 */
public final class SharedModelsModule_ProvideEpgViewModelFactory implements dagger.internal.Factory<EpgViewModel> {
    private final SharedModelsModule module;

    @Override
    public EpgViewModel get() {
        return getEpgViewModel();
    }

    public SharedModelsModule_ProvideEpgViewModelFactory(SharedModelsModule module) {
        this.module = module;
    }

    public EpgViewModel getEpgViewModel() {
        return proxyProvideEpgViewModel(module);
    }

    public static EpgViewModel proxyProvideEpgViewModel(SharedModelsModule instance) {
        return provideEpgViewModelNonNull(instance);
    }

    public static SharedModelsModule_ProvideEpgViewModelFactory create(SharedModelsModule module) {
        return new SharedModelsModule_ProvideEpgViewModelFactory(module);
    }

    /**
     * Both get() and getEpgViewModel() end here, so each call asks the module for a view model.
     */
    public static EpgViewModel provideEpgViewModelNonNull(SharedModelsModule instance) {
        return dagger.internal.Preconditions.checkNotNull(instance.provideEpgViewModel(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
