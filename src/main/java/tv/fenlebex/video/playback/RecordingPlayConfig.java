/*
 * Play request for a recording, with the content type fixed to MediaType2.RECORDING and the
 * recording id used as the content id.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public class RecordingPlayConfig extends PlayConfig {

	public RecordingPlayConfig(String recordingId, Long jumpToTime, StartMode type) {
		super(MediaType2.RECORDING, recordingId, jumpToTime, type);
	}

	@Override
	public String toString() {
		return String.format("RecordingPlayConfig [contentId: %s, contentType: %s, jumpToTime: %d, type: %s]", getContentId(), getContentType(), getJumpToTime(),
				getType());
	}
}
