/*
 * Play request for on-demand content, carrying season and episode numbers, a VOD category, media
 * tracks and a title on top of the base fields. toString reports only the id, category, type, jump
 * time and start mode.
 */
package tv.fenlebex.video.playback;

import java.util.List;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;

public class MoviePlayConfig extends PlayConfig {
	
	private int seasonNumber;
	private int episodeNumber;
	private String vodCategoryId;
	private List<MediaResource> tracks;
	private String title;

	/**
	 * Unlike the other subclasses, the content type is chosen by the caller and passed through
	 * unchanged.
	 */
	public MoviePlayConfig(MediaType2 contentType, String contentId, String vodCategoryId, int seasonNumber, int episodeNumber, List<MediaResource> tracks,
			String title, Long jumpToTime, StartMode type) {
		super(contentType, contentId, jumpToTime, type);
		this.vodCategoryId = vodCategoryId;
		this.seasonNumber = seasonNumber;
		this.episodeNumber = episodeNumber;
		// The list reference is stored as given, so later changes by the caller are visible
		// through getTracks.
		this.tracks = tracks;
		this.title = title;
	}

	/**
	 * @return the seasonNumber
	 */
	public int getSeasonNumber() {
		return seasonNumber;
	}

	/**
	 * @return the episodeNumber
	 */
	public int getEpisodeNumber() {
		return episodeNumber;
	}

	/**
	 * @return the tracks
	 */
	public List<MediaResource> getTracks() {
		return tracks;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	
	public String getVodCategoryId() {
		return vodCategoryId;
	}

	@Override
	public String toString() {
		return String.format("MoviePlayConfig [contentId: %s, vodCategoryId: %s, contentType: %s, jumpToTime: %d, type: %s]", getContentId(), getVodCategoryId(),
				getContentType(), getJumpToTime(), getType());
	}
}
