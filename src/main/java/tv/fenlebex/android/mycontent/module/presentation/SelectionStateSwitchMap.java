/*
 * Builds ten separate int tables at class initialization, each turning an ItemState constant's
 * ordinal into the same case number: NORMAL becomes 1, SELECTED 2 and REMOVING 3. Each array is
 * sized from ItemState.values().length, so every constant's ordinal is an in-range index, and a
 * constant without an entry reads 0. The ten tables hold equal contents but are distinct arrays,
 * so a write into one leaves the others unchanged. All fields are final and assigned only in the
 * static block, which runs once before code outside the class can read them.
 */
package tv.fenlebex.android.mycontent.module.presentation;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract;

// Ordinal lookup tables used by switches over the item state enum.
@Metadata(mv = {1, 1, 16})
public final class SelectionStateSwitchMap {
    // Blank finals, declared from itemStateMap10 down to itemStateMap; the static block assigns
    // them from itemStateMap upward, and the declaration order has no effect on that.
    public static final int[] itemStateMap10;
    public static final int[] itemStateMap9;
    public static final int[] itemStateMap8;
    public static final int[] itemStateMap7;
    public static final int[] itemStateMap6;
    public static final int[] itemStateMap5;
    public static final int[] itemStateMap4;
    public static final int[] itemStateMap3;
    public static final int[] itemStateMap2;
    // itemStateMap is built first; for example, itemStateMap[SELECTED.ordinal()] yields 2.
    public static final int[] itemStateMap;

    static {
        // A new int array starts all zero, so the three writes that follow are its only nonzero
        // entries.
        itemStateMap = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        // Without this write, REMOVING would look up as 0, the same value as a constant with no
        // entry.
        itemStateMap[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        // Every later table repeats the same steps: allocate an array of values().length, then
        // write NORMAL, SELECTED and REMOVING.
        itemStateMap2 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap2[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap2[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap2[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap3 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap3[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap3[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap3[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap4 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap4[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap4[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap4[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap5 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap5[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap5[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap5[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap6 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap6[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap6[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap6[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap7 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap7[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap7[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap7[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap8 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap8[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap8[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap8[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        itemStateMap9 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap9[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap9[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap9[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
        // Last table; after its three writes the static block ends and all ten fields are set.
        itemStateMap10 = new int[RecordingItemContract.ItemSelection.ItemState.values().length];
        itemStateMap10[RecordingItemContract.ItemSelection.ItemState.NORMAL.ordinal()] = 1;
        itemStateMap10[RecordingItemContract.ItemSelection.ItemState.SELECTED.ordinal()] = 2;
        itemStateMap10[RecordingItemContract.ItemSelection.ItemState.REMOVING.ordinal()] = 3;
    }
}
