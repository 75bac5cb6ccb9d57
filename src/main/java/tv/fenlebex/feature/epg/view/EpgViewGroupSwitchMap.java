package tv.fenlebex.feature.epg.view;

import kotlin.Metadata;

// Maps enum ordinals to the case indices used by switch statements.
@Metadata(mv = {1, 1, 16})
public final class EpgViewGroupSwitchMap {
    // UP becomes case 1 and DOWN case 2. Any other Direction stays 0 and matches neither.
    public static final int[] $SwitchMap$tv$fenlebex$feature$epg$view$EPGViewGroup$Direction = new int[EPGViewGroup.Direction.values().length];

    static {
        $SwitchMap$tv$fenlebex$feature$epg$view$EPGViewGroup$Direction[EPGViewGroup.Direction.UP.ordinal()] = 1;
        $SwitchMap$tv$fenlebex$feature$epg$view$EPGViewGroup$Direction[EPGViewGroup.Direction.DOWN.ordinal()] = 2;
    }
}
