package tv.fenlebex.library.managers.content.model;

import com.google.gson.annotations.SerializedName;

/**
 * What type of content does the search return?
 */
public enum ContentType
{
	// TV program
	@SerializedName("PROGRAM")
    PROGRAM,

    // Movie information
	@SerializedName("INFO")
	MOVIE,

	// Youtube video
	YOUTUBE,

	// program from the EPG
	EPG,

	// live tv content
	LIVE_TV,

	// vod content
	VOD
}
