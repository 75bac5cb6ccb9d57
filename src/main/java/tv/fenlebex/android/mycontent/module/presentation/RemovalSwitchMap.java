/*
 * Maps each ChangeType constant's ordinal to a fixed case number, built once when the class
 * initializes.
 */
package tv.fenlebex.android.mycontent.module.presentation;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;

// Ordinal lookup table used by switches over the change type enum.
@Metadata(mv = {1, 1, 16})
public final class RemovalSwitchMap {
    // Sized from values().length, so every ordinal is a valid index: NORMAL reads 1,
    // REMOVING_ELEMENT 2, REMOVING_ALL 3, and any other constant 0.
    public static final int[] changeTypeMap = new int[RecordingListContract.RecordingListView.ChangeType.values().length];

    static {
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.NORMAL.ordinal()] = 1;
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.REMOVING_ELEMENT.ordinal()] = 2;
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.REMOVING_ALL.ordinal()] = 3;
    }
}
