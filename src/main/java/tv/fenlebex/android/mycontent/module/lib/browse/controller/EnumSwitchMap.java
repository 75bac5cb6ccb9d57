/*
 * Holds one lookup table that turns a NavigationHelper.Move.Direction into a small case number
 * (LEFT 1, UP 2, RIGHT 3, DOWN 4). The static block fills it once, when the class loads. Any
 * direction not listed there keeps the array default of 0.
 */
package tv.fenlebex.android.mycontent.module.lib.browse.controller;

import kotlin.Metadata;

import tv.fenlebex.android.mycontent.module.lib.navigation.NavigationHelper;

@Metadata(mv = {1, 1, 16})
public final class EnumSwitchMap {

    // Maps each direction's ordinal to its case number in a switch
    public static final int[] $SwitchMap$tv$fenlebex$android$mycontent$module$lib$navigation$NavigationHelper$Move$Direction = new int[NavigationHelper.Move.Direction.values().length];

    static {
        // The entries are indexed by ordinal, so reading the table at LEFT.ordinal() gives 1
        // whatever position LEFT holds in the enum.
        $SwitchMap$tv$fenlebex$android$mycontent$module$lib$navigation$NavigationHelper$Move$Direction[NavigationHelper.Move.Direction.LEFT.ordinal()] = 1;
        $SwitchMap$tv$fenlebex$android$mycontent$module$lib$navigation$NavigationHelper$Move$Direction[NavigationHelper.Move.Direction.UP.ordinal()] = 2;
        $SwitchMap$tv$fenlebex$android$mycontent$module$lib$navigation$NavigationHelper$Move$Direction[NavigationHelper.Move.Direction.RIGHT.ordinal()] = 3;
        $SwitchMap$tv$fenlebex$android$mycontent$module$lib$navigation$NavigationHelper$Move$Direction[NavigationHelper.Move.Direction.DOWN.ordinal()] = 4;
    }
}
