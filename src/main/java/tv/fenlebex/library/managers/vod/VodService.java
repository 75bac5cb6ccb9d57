package tv.fenlebex.library.managers.vod;

import java.util.List;

import tv.fenlebex.library.managers.graphQL.api.exception.GraphQLException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;

/**
 * VOD catalogue queries go through GraphQL, and favourites changes go through REST. Every call
 * needs a logged-in user.
 */
public interface VodService {
    /**
     * Fetches list of VOD categories
     *
     * @return List of VOD categories to be used for VOD browsing screens
     * @throws GraphQLException
     */
    public List<VodCategoryDto> getCategories() throws GraphQLException, NoUserLoggedInException;

    /**
     * Fetches list of VOD contents by category
     *
     * @return List of VOD contents to be used for VOD browsing screens
     * @throws GraphQLException
     */
    List<VodContentDto> getContentsForCategory(String categoryId) throws GraphQLException, NoUserLoggedInException;

    /**
     * Fetches list of VOD contents by types but restrict each type by count
     *
     * @return List of VOD contents to be used for VOD browsing screens
     * @throws GraphQLException
     */
    public List<VodContentDto> getContentsByTypes(List<VodCategoryType> types, int count) throws GraphQLException, NoUserLoggedInException;


    /**
     * Fetches content details by content id
     *
     * @param id Content id
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDetailsDto getContentDetails(String id) throws GraphQLException, NoUserLoggedInException;

    /**
     * Fetches content details by mam cm id
     *
     * @param cmId content manager id
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDetailsDto getCmContentDetails(String cmId) throws GraphQLException, NoUserLoggedInException;

    /**
     * Fetches content details for category by mam cm id
     *
     * @param cmId       content manager id
     * @param categoryId Id of category for which
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDetailsDto getCmContentDetailsFor(String cmId, String categoryId) throws GraphQLException, NoUserLoggedInException;

    /**
     * Fetches content details for category by id
     *
     * @param id         mam object id
     * @param categoryId Id of category for which
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDetailsDto getContentDetailsFor(String id, String categoryId) throws GraphQLException, NoUserLoggedInException;

    /**
     * get single content by MAM content media id
     *
     * @param cmId content manager id
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDto getContentByCmId(String cmId) throws GraphQLException, NoUserLoggedInException;

    /**
     * get single content by content instance id
     *
     * @param ciId content instance id
     * @return Details of the content
     * @throws GraphQLException
     */
    public VodContentDto getContentByCiId(String ciId) throws GraphQLException, NoUserLoggedInException;

    /**
     * Adds each content id to the logged-in user's favourites with one request per id.
     * FAVORITE_MOVIES_CHANGED is dispatched only after all of them succeed. An empty list sends no
     * request but still dispatches the event.
     */
    public void addFavorites(List<String> contentIds) throws NoUserLoggedInException, RestApiException;

    /**
     * Removes each content id from the logged-in user's favourites, one request per id. The event
     * is dispatched once, and only if every request succeeds.
     */
    public void removeFavorites(List<String> contentIds) throws NoUserLoggedInException, RestApiException;
}
