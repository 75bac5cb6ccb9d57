/*
 * Hands an EpgViewModel to an EPGFragment by writing its epgViewModel field directly.
 */
package tv.fenlebex.feature.epg.view;

import tv.fenlebex.feature.epg.viewModel.EpgViewModel;

public final class EpgViewInjector {
    public static void injectPresenter(EPGFragment instance, EpgViewModel presenter) {
        instance.epgViewModel = presenter;
    }
}
