package tv.fenlebex.android.mycontent.module.presentation;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys;

// Ordinal lookup table used by switches over the browse view state enum.
@Metadata(mv = {1, 1, 16})
public final class SelectionSwitchMap {
    // Only SINGLES_SELECTED and SERIES_SELECTED get case numbers, 1 and 2. Any other
    // BrowseViewState constant reads 0 and reaches no case.
    public static final int[] browseViewStateMap = new int[RemoteKeys.BrowseView.BrowseViewState.values().length];

    static {
        browseViewStateMap[RemoteKeys.BrowseView.BrowseViewState.SINGLES_SELECTED.ordinal()] = 1;
        browseViewStateMap[RemoteKeys.BrowseView.BrowseViewState.SERIES_SELECTED.ordinal()] = 2;
    }
}
