/*
 * Play request for a live channel. The content type is fixed to MediaType2.CHANNEL, the channel id
 * is used as the content id, and an optional category id is kept alongside.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public class ChannelPlayConfig extends PlayConfig {

	private Long categoryId;

	public ChannelPlayConfig(String channelId, String bookmarkId, Long categoryId, Long jumpToTime, StartMode type) {
		super(MediaType2.CHANNEL, channelId, jumpToTime, type);
		this.categoryId = categoryId;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	@Override
	public String toString() {
		// A null categoryId or jumpToTime prints as "null" with %d.
		return String.format("ChannelPlayConfig [contentId: %s, categoryId: %d, contentType: %s, jumpToTime: %d, type: %s]",
				getContentId(), getCategoryId(), getContentType(), getJumpToTime(), getType());
	}
}
