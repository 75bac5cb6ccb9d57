/*
 * Builds int tables once, at class initialization, that turn the Direction and ChangeType enum
 * constants into fixed case numbers. Each table is indexed by a constant's ordinal() and sized
 * from values().length, so every ordinal is an in-range index. The numbers come from the
 * assignments below, not from where a constant sits in its enum, so reordering the enum leaves
 * them unchanged.
 */
package tv.fenlebex.android.mycontent.module.lib.controller.recording_list;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;

// Ordinal lookup tables used by switches over the direction and change type enums.
@Metadata(mv = {1, 1, 16})
public final class ElementSwitchMap {
    // Initialized where it is declared, so the array already exists when the static block writes
    // into it; a Direction constant without an entry reads 0.
    public static final int[] directionMap = new int[RecordingListContract.DirectionKeys.Direction.values().length];
    // These blank finals must each be assigned exactly once inside the static block, before the
    // class finishes initializing.
    public static final int[] changeTypeMap;
    // Once initialized, changeTypeMap2 through changeTypeMap4 hold the same three entries as
    // changeTypeMap, each in its own array.
    public static final int[] changeTypeMap2;
    public static final int[] changeTypeMap3;
    public static final int[] changeTypeMap4;

    static {
        // Whatever ordinal LEFT has, that slot becomes 1, so directionMap[LEFT.ordinal()] is 1,
        // just as DOWN yields 4.
        directionMap[RecordingListContract.DirectionKeys.Direction.LEFT.ordinal()] = 1;
        directionMap[RecordingListContract.DirectionKeys.Direction.UP.ordinal()] = 2;
        directionMap[RecordingListContract.DirectionKeys.Direction.RIGHT.ordinal()] = 3;
        directionMap[RecordingListContract.DirectionKeys.Direction.DOWN.ordinal()] = 4;
        // Allocated before its entries are written; a fresh int array is all zero, so any
        // ChangeType constant not listed here keeps 0.
        changeTypeMap = new int[RecordingListContract.RecordingListView.ChangeType.values().length];
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.NORMAL.ordinal()] = 1;
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.REMOVING_ELEMENT.ordinal()] = 2;
        changeTypeMap[RecordingListContract.RecordingListView.ChangeType.REMOVING_ALL.ordinal()] = 3;
        // Same three assignments as changeTypeMap, in a separate array.
        changeTypeMap2 = new int[RecordingListContract.RecordingListView.ChangeType.values().length];
        changeTypeMap2[RecordingListContract.RecordingListView.ChangeType.NORMAL.ordinal()] = 1;
        changeTypeMap2[RecordingListContract.RecordingListView.ChangeType.REMOVING_ELEMENT.ordinal()] = 2;
        changeTypeMap2[RecordingListContract.RecordingListView.ChangeType.REMOVING_ALL.ordinal()] = 3;
        changeTypeMap3 = new int[RecordingListContract.RecordingListView.ChangeType.values().length];
        changeTypeMap3[RecordingListContract.RecordingListView.ChangeType.NORMAL.ordinal()] = 1;
        changeTypeMap3[RecordingListContract.RecordingListView.ChangeType.REMOVING_ELEMENT.ordinal()] = 2;
        changeTypeMap3[RecordingListContract.RecordingListView.ChangeType.REMOVING_ALL.ordinal()] = 3;
        changeTypeMap4 = new int[RecordingListContract.RecordingListView.ChangeType.values().length];
        changeTypeMap4[RecordingListContract.RecordingListView.ChangeType.NORMAL.ordinal()] = 1;
        changeTypeMap4[RecordingListContract.RecordingListView.ChangeType.REMOVING_ELEMENT.ordinal()] = 2;
        changeTypeMap4[RecordingListContract.RecordingListView.ChangeType.REMOVING_ALL.ordinal()] = 3;
    }
}
