/*
 * Event reporting a channel by its uid and type.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.content.api.channel.ChannelType2;

public class ChannelSetEvent extends Event {
	private ChannelType2 channelType;
	private String channelUid;
	
	public ChannelSetEvent(String channelUid, ChannelType2 channelType) {
		this.channelUid = channelUid;
		this.channelType = channelType;
	}
	
	public String getChannelUid() {
		return channelUid;
	}
	
	public ChannelType2 getChannelType() {
		return channelType;
	}

	@Override
	public String toString() {
		// The channel type's toString is called directly, so a null type makes this method throw
		// NullPointerException.
		return String.format("ChannelSetEvent [channelUid: %s, channelType: %s]", channelUid, channelType.toString());
	}
}
