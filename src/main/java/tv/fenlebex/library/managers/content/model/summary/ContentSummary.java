package tv.fenlebex.library.managers.content.model.summary;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.store.api.ContentInfo;

/**
 * Contains a program summary: its type and, depending on the source, basic
 * content information, an EPG program or a live TV program.
 */
public class ContentSummary implements Serializable
{

	/**
	 * Which of contentInfo, program and liveTv is set depends on the source. The others stay null
	 * after Gson parsing, so getters may return null.
	 */
	@SerializedName("type")
	private ContentType type;

	/* Basic information about the content */
	@SerializedName("contentInfo")
	private ContentInfo contentInfo;

	/* EPG program */
	@SerializedName("program")
	private Program program;

	/* Live TV program */
	@SerializedName("liveTv")
	private Program liveTv;

	/**
	 * Type of the current information
	 */
	public ContentType getType()
	{
		return type;
	}

	/**
	 * EPG information
	 */
	public Program getProgram()
	{
		return program;
	}

	/**
	 * Obtain basic information about the content
	 */
	public ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	/**
	 * Live TV program, of the same Program type as getProgram.
	 */
	public Program getLiveTv()
	{
		return liveTv;
	}
}
