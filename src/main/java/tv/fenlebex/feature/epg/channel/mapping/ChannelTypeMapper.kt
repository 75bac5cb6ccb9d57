package tv.fenlebex.feature.epg.channel.mapping

import tv.fenlebex.feature.epg.model.channel.ChannelType
import tv.fenlebex.feature.epg.model.mapping.LibraryMapper

/**
 * Both type parameters resolve to the same ChannelType enum, so each value maps to itself.
 */
class ChannelTypeMapper : LibraryMapper<tv.fenlebex.feature.epg.model.channel.ChannelType, ChannelType>() {

    /**
     * These when blocks have no else branch. A new enum value stops this file compiling until a
     * branch is added in both directions.
     */
    override fun fromLibraryObject(libraryObject: tv.fenlebex.feature.epg.model.channel.ChannelType): ChannelType {
        return when (libraryObject) {
            tv.fenlebex.feature.epg.model.channel.ChannelType.VIDEO -> ChannelType.VIDEO
            tv.fenlebex.feature.epg.model.channel.ChannelType.AUDIO -> ChannelType.AUDIO
            tv.fenlebex.feature.epg.model.channel.ChannelType.MOSAIC -> ChannelType.MOSAIC
        }
    }

    override fun toLibraryObject(obj: ChannelType): tv.fenlebex.feature.epg.model.channel.ChannelType {
        return when (obj) {
            ChannelType.VIDEO -> tv.fenlebex.feature.epg.model.channel.ChannelType.VIDEO
            ChannelType.AUDIO -> tv.fenlebex.feature.epg.model.channel.ChannelType.AUDIO
            ChannelType.MOSAIC -> tv.fenlebex.feature.epg.model.channel.ChannelType.MOSAIC
        }
    }
}
