/*
 * Play request for a past program, with the content type fixed to MediaType2.PROGRAM and the
 * program id as content id. PlaybackSwitchChecker resolves its channel through the EPG.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public class TimeshiftedProgramPlayConfig extends PlayConfig {
	public TimeshiftedProgramPlayConfig(String programId, Long jumpToTime, StartMode type) {
		super(MediaType2.PROGRAM, programId, jumpToTime, type);
	}

	@Override
	public String toString() {
		return String.format("TimeshiftedProgramPlayConfig [contentId: %s, contentType: %s, jumpToTime: %d, type: %s]", getContentId(), getContentType(), getJumpToTime(),
				getType());
	}
}
