/*
 * Decides whether the current playback must stop before a new play request is honoured. A
 * timeshifted program or a channel started at a jump time is kept when the new request stays on
 * the same channel. Otherwise those two cases start a program through MediaPlayerManager before
 * returning true. Every other combination returns false. Lookups go through EpgManager and
 * ChannelManagerImpl, and their exceptions propagate to the caller.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class PlaybackSwitchChecker {

	public boolean shouldStopPlayback(PlayConfig currentPlayConfig, PlayConfig newPlayConfig)
			throws ChannelNotFoundException, RestApiException,
			NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException {

		// Nothing is playing yet, so there is nothing to stop.
		if (currentPlayConfig == null) {
			return false;
		}

		boolean isChannel = currentPlayConfig instanceof ChannelPlayConfig;

		// Switching to the same channel that is already playing keeps the current playback.
		if (isChannel && (newPlayConfig instanceof ChannelPlayConfig) && currentPlayConfig.getContentId().equals(newPlayConfig.getContentId())) {
			return false;
		}

		// a timeshifted program has a parent channel
		if (currentPlayConfig instanceof TimeshiftedProgramPlayConfig) {

			// Returning from a timeshifted program to its own parent channel keeps playback; the
			// parent is found by loading the program from the EPG.
			if ((newPlayConfig instanceof ChannelPlayConfig) && EpgManager.getInstance().getProgram(currentPlayConfig.getContentId()).getChannelId().equals(newPlayConfig.getContentId())) {
				return false;
			}
			// Moving between two programs of the same channel also keeps playback; this needs two
			// EPG lookups, one per program.
			if ((newPlayConfig instanceof TimeshiftedProgramPlayConfig)
					&& EpgManager.getInstance().getProgram(newPlayConfig.getContentId()).getChannelId().equals(EpgManager.getInstance().getProgram(currentPlayConfig.getContentId()).getChannelId())) {
				return false;
			}
			// The current program is played again before true is returned, so this method has a
			// playback side effect and is not a pure check.
			MediaPlayerManager.getInstance().playProgram(currentPlayConfig.getContentId());
			return true;
		}

		// channel started with a jump-to time
		if (isChannel && (currentPlayConfig.getJumpToTime() != null)) {
			// If the jumped channel is still the active channel, playback continues.
			if (currentPlayConfig.getContentId().equals(ChannelManagerImpl.getInstance().getCurrentChannel().getChannelId())) {
				return false;
			}
			// Otherwise the next program of the jumped channel is looked up in the EPG and played.
			String programId = EpgManager.getInstance().getNextProgram(currentPlayConfig.getContentId()).getProgramId();
			MediaPlayerManager.getInstance().playProgram(programId);
			return true;
		}

		// This covers recordings, movies and channels without a jump time, so a plain switch to a
		// different channel returns false.
		return false;
	}
}
