/*
 * Dagger module with an unscoped provider, so each injection gets a new EpgViewModel.
 */
package tv.fenlebex.feature.epg.di

import dagger.Module
import dagger.Provides
import tv.fenlebex.feature.epg.viewModel.EpgViewModel

@Module
class SharedModelsModule {
    @Provides
    fun provideEpgViewModel() = EpgViewModel()
}
