package tv.fenlebex.android.mycontent.module.presentation;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract;

// Ordinal lookup table used by switches over the focus state enum.
@Metadata(mv = {1, 1, 16})
public final class FocusSwitchMap {
    // FOCUSED maps to 1 and NORMAL to 2 whatever their order in FocusState. Unmapped constants
    // read 0.
    public static final int[] focusStateMap = new int[RecordingCardContract.Focus.FocusState.values().length];

    static {
        focusStateMap[RecordingCardContract.Focus.FocusState.FOCUSED.ordinal()] = 1;
        focusStateMap[RecordingCardContract.Focus.FocusState.NORMAL.ordinal()] = 2;
    }
}
