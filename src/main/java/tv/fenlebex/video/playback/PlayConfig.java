/*
 * Base for every playback request: a content type and id, an optional jump-to time, a start mode
 * and an optional bookmark playlist. Two configs are equal only when they are of the same concrete
 * class and share content type and id. Playlist, jump time and start mode can be changed after
 * construction and play no part in equality.
 */
package tv.fenlebex.video.playback;

import java.util.List;
import java.util.Objects;

import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public abstract class PlayConfig {

	private MediaType2 contentType;
	private String contentId;
	private List<Bookmark> playlist;
	private Long jumpToTime;
	private StartMode type;

	public PlayConfig(MediaType2 contentType, String contentId, Long jumpToTime, StartMode type) {
		this.contentType = contentType;
		this.contentId = contentId;
		this.jumpToTime = jumpToTime;
		this.type = type;
	}

	/**
	 * @return the playlist
	 */
	public List<Bookmark> getPlaylist() {
		return playlist;
	}

	/**
	 * @param playlist
	 *            the playlist to set
	 */
	public void setPlaylist(List<Bookmark> playlist) {
		this.playlist = playlist;
	}

	/**
	 * @return the contentType
	 */
	public MediaType2 getContentType() {
		return contentType;
	}

	/**
	 * @return the contentId
	 */
	public String getContentId() {
		return contentId;
	}

	/**
	 * @return the jumpToTime
	 */
	public Long getJumpToTime() {
		return jumpToTime;
	}

	/**
	 * Takes a primitive long, so this setter can set a jump time but cannot clear it back to null.
	 */
	public void setJumpToTime(long jumpToTime) {
		this.jumpToTime = jumpToTime;
	}

	/**
	 * @return the type
	 */
	public StartMode getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(StartMode type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return String.format("AbstractPlayConfig [contentId: %s, contentType: %s, jumpToTime: %d, type: %s]",
				getContentId(), getContentType(), getJumpToTime(), getType());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Comparing concrete classes means a channel config and a timeshifted program config are
		// never equal, even with the same id.
		if (getClass() != o.getClass())
			return false;
		PlayConfig other = (PlayConfig) o;
		// Jump time, start mode and playlist are ignored; the same channel requested with two
		// different jump times compares equal.
		return Objects.equals(this.contentType, other.getContentType()) && Objects.equals(this.contentId, other.getContentId());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal configs always share a hash
		// code.
		return Objects.hash(contentType, contentId);
	}

	public enum StartMode {
		NORMAL, PUSHED, STB_BACKGROUND
	}
}
