/*
 * Translates channel types one to one between the library enum and the EPG enum, so converting a
 * value there and back returns the same constant.
 */
package tv.fenlebex.feature.epg.channel.mapping

import tv.fenlebex.feature.epg.model.channel.ChannelType
import tv.fenlebex.feature.epg.model.mapping.LibraryMapper

/**
 * Maps the library's channel type (ChannelType2) onto the EPG feature's ChannelType, value by value.
 */
class ChannelTypeMapper : LibraryMapper<tv.fenlebex.library.managers.content.api.channel.ChannelType2, ChannelType>() {

    override fun fromLibraryObject(libraryObject: tv.fenlebex.library.managers.content.api.channel.ChannelType2): ChannelType {
        // The when has no else branch, so a constant added to the library enum stops compilation
        // until it is mapped here.
        return when (libraryObject) {
            tv.fenlebex.library.managers.content.api.channel.ChannelType2.VIDEO -> ChannelType.VIDEO
            tv.fenlebex.library.managers.content.api.channel.ChannelType2.AUDIO -> ChannelType.AUDIO
            tv.fenlebex.library.managers.content.api.channel.ChannelType2.MOSAIC -> ChannelType.MOSAIC
        }
    }

    override fun toLibraryObject(obj: ChannelType): tv.fenlebex.library.managers.content.api.channel.ChannelType2 {
        // Likewise exhaustive over the EPG enum; each branch mirrors one in fromLibraryObject,
        // keeping the two directions inverse.
        return when (obj) {
            ChannelType.VIDEO -> tv.fenlebex.library.managers.content.api.channel.ChannelType2.VIDEO
            ChannelType.AUDIO -> tv.fenlebex.library.managers.content.api.channel.ChannelType2.AUDIO
            ChannelType.MOSAIC -> tv.fenlebex.library.managers.content.api.channel.ChannelType2.MOSAIC
        }
    }
}
