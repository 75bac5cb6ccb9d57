package tv.fenlebex.library.managers.content.model;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Content search service covering global search, extraction of web hits from a raw server
 * response, and session handling.
 */
public interface ContentApi
{
	/**
	 * Search content - use the global content search
	 * service - movies, youtube videos or programs
	 *
	 * @param name
	 *            Name of the content to search
	 * @param criteriums
	 *            Search criteria
	 * @param omitedTypes
	 *            Content types to leave out
	 * @return Found content items if any
	 * @throws RestApiException
	 */
	List<ContentItem> searchContent(String name,
			List<SearchCriteria> criteriums, ArrayList<ContentType> omitedTypes)
			throws RestApiException, NoUserLoggedInException;

	/*
	 * Find hits of content for given search content response
	 *
	 * @param response
	 *            response from the server
	 * @param source
	 *            must adhere the pattern of the hit url
	 * @return
	 */
	List<ContentWebResourceHit> getContentHits(String response, PageSourceType source);


	/**
	 * refreshSession and getProfile may throw NoUserLoggedInException.
	 */
	public boolean isReady();
	public boolean refreshSession() throws RestApiException, NoUserLoggedInException;
	public CachedSearchResults getProfile() throws NoUserLoggedInException;

}
