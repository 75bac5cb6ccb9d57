package tv.fenlebex.library.managers.content.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.store.api.ContentInfo;

/**
 * One item of a content search result
 */
public class ContentItem implements Serializable
{

	/* Type of the item */
	@SerializedName("type")
	private ContentType type;

	/* Info that can be used if the content is movie */
	@SerializedName("contentInfo")
	private ContentInfo contentInfo;

	/* Info that can be used if the program is a TV program */
	@SerializedName("program")
	private Program program;

	@SerializedName("youtubeVideo")
	private YoutubeVideo youtubeVideo;

	/**
	 * Each constructor sets the type and exactly one payload, and the other payloads stay null.
	 */
	public ContentItem(ContentInfo contentInfo)
	{
		this.type = ContentType.MOVIE;
		this.contentInfo = contentInfo;
	}

	public ContentItem(Program program)
	{
		this.type = ContentType.PROGRAM;
		this.program = program;
	}

	public ContentItem(YoutubeVideo youtubeVideo)
	{
		this.type = ContentType.YOUTUBE;
		this.youtubeVideo = youtubeVideo;
	}

	public ContentType getType()
	{
		return type;
	}

	public ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	public Program getProgram()
	{
		return program;
	}

	public YoutubeVideo getYoutubeVideo()
	{
		return youtubeVideo;
	}

	public String getDisplayName()
	{
		// Returns an identifier, not a title: the content id, program id or video id. EPG, LIVE_TV
		// and VOD items return null, and a null type throws.
		if (type.equals(ContentType.MOVIE))
		{
			return this.contentInfo.getContentId();
		} else if (type.equals(ContentType.PROGRAM))
		{
			return program.getProgramId();
		}

		else if (type.equals(ContentType.YOUTUBE))
		{
			return youtubeVideo.getId();
		}

		return null;
	}
}
