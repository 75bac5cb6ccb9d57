/*
 * Builds two lookup tables that turn a channel-type enum value's ordinal into a fixed case number:
 * 1 for VIDEO, 2 for AUDIO and 3 for MOSAIC.
 */
package tv.fenlebex.feature.epg.channel.model.mapping;

import kotlin.Metadata;

// Maps enum ordinals to the case indices used by switch statements.
@Metadata(mv = {1, 1, 16})
public final class ChannelTypeMapping {
    // Sized by the count of values in the model ChannelType enum. Any value other than the three
    // set below keeps 0, which matches no case.
    public static final int[] $SwitchMap$tv$fenlebex$library$managers$content$api$channel$ChannelType = new int[tv.fenlebex.feature.epg.model.channel.ChannelType.values().length];
    public static final int[] $SwitchMap$tv$fenlebex$feature$epg$channel$model$EpgChannelType;

    static {
        $SwitchMap$tv$fenlebex$library$managers$content$api$channel$ChannelType[tv.fenlebex.feature.epg.model.channel.ChannelType.VIDEO.ordinal()] = 1;
        $SwitchMap$tv$fenlebex$library$managers$content$api$channel$ChannelType[tv.fenlebex.feature.epg.model.channel.ChannelType.AUDIO.ordinal()] = 2;
        $SwitchMap$tv$fenlebex$library$managers$content$api$channel$ChannelType[tv.fenlebex.feature.epg.model.channel.ChannelType.MOSAIC.ordinal()] = 3;
        // Allocated inside the static block after the first table is filled, and numbered the same
        // way for EpgChannelType.
        $SwitchMap$tv$fenlebex$feature$epg$channel$model$EpgChannelType = new int[tv.fenlebex.feature.epg.channel.model.EpgChannelType.values().length];
        $SwitchMap$tv$fenlebex$feature$epg$channel$model$EpgChannelType[tv.fenlebex.feature.epg.channel.model.EpgChannelType.VIDEO.ordinal()] = 1;
        $SwitchMap$tv$fenlebex$feature$epg$channel$model$EpgChannelType[tv.fenlebex.feature.epg.channel.model.EpgChannelType.AUDIO.ordinal()] = 2;
        $SwitchMap$tv$fenlebex$feature$epg$channel$model$EpgChannelType[tv.fenlebex.feature.epg.channel.model.EpgChannelType.MOSAIC.ordinal()] = 3;
    }
}
