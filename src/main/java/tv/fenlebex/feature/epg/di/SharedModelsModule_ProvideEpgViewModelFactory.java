package tv.fenlebex.feature.epg.di;

import tv.fenlebex.feature.epg.viewModel.EpgViewModel;

/**
 * Nothing is cached in this class; every b() call reaches the module again.
 */
public final class SharedModelsModule_ProvideEpgViewModelFactory implements dagger.a.b_2<EpgViewModel> {
    private final SharedModelsModule module;

    @Override
    public Object b() {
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
     * Both b() and getEpgViewModel() end here, so each call asks the module for a view model.
     */
    public static EpgViewModel provideEpgViewModelNonNull(SharedModelsModule instance) {
        return dagger.a.d_2.a(instance.provideEpgViewModel(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
