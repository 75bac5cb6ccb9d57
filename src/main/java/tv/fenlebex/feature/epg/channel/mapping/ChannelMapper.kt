/*
 * Converts UserChannel to the EPG Channel model and back, delegating the channel type to
 * ChannelTypeMapper, and filters audio channels out of EPG channel lists.
 */
package tv.fenlebex.feature.epg.channel.mapping

import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.model.channel.ChannelType
import tv.fenlebex.feature.epg.model.mapping.LibraryMapper
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo

class ChannelMapper : LibraryMapper<UserChannel, Channel>() {

    private val channelTypeMapper = ChannelTypeMapper()

    override fun fromLibraryObject(libraryObject: UserChannel): Channel {
        // A new Channel starts with timeshift details unfetched and empty; only whether the
        // channel can timeshift comes from the library.
        return Channel(
                libraryObject.channelId,
                libraryObject.channelName,
                libraryObject.number,
                channelTypeMapper.fromLibraryObject(libraryObject.type),
                false,
                null,
                libraryObject.canTimeshift(),
                libraryObject.iconUrl,
                libraryObject.isParentalHidden
        )
    }

    override fun toLibraryObject(obj: Channel): UserChannel {
        // Only id, name, number and parental flag go back; the id must parse as a Long, so "42"
        // gives 42L, while a non-numeric id throws NumberFormatException.
        return UserChannel(
                UserChannelInfo(
                        obj.id.toLong(),
                        obj.name,
                        obj.number,
                        obj.parentalHidden
                ),
                ChannelInfo()
        )
    }

    fun removeAudioChannels(channels: List<Channel>): List<Channel> {
        val list: MutableList<Channel> = mutableListOf()
        for (channel in channels) {
            // Keeps the order in a new list and leaves the input unchanged: [VIDEO, AUDIO, MOSAIC]
            // gives [VIDEO, MOSAIC].
            if (channel.type != ChannelType.AUDIO) list.add(channel)
        }
        return list
    }
}
