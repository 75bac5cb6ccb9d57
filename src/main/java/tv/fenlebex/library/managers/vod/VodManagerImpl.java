/*
 * Serves VOD browsing data by building GraphQL query text, sending it through the shared
 * GraphQLClient and turning the typed responses into DTOs with mappers created per call. Every
 * query carries a Filter from createQueryConfig, which reads the device profile from
 * DeviceManagerImpl and the protocols from MediaResourceProvider at call time, so each request
 * reflects the current device. Favourites go over REST instead: a URL template is filled with the
 * logged-in user's region and profile ids, one request is sent per content id, and a
 * FAVORITE_MOVIES_CHANGED event follows. The class is a lazily created singleton whose only static
 * state is that instance.
 */
package tv.fenlebex.library.managers.vod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.graphQL.api.exception.GraphQLException;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.graphql.query.library.VodQuery;
import tv.fenlebex.library.managers.vod.api.query.common.CategoryFilter;
import tv.fenlebex.library.managers.vod.api.query.common.Filter;
import tv.fenlebex.library.managers.vod.api.query.library.CategoryQuery;
import tv.fenlebex.library.managers.vod.api.query.library.ContentQuery;
import tv.fenlebex.library.managers.vod.api.query.library.VodLibraryQuery;
import tv.fenlebex.library.managers.vod.api.query.content.ContentCollectionQuery;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.mapper.AbstractMapper;
import tv.fenlebex.library.managers.vod.mapper.CategoryContentsMapper;
import tv.fenlebex.library.managers.vod.mapper.CategoryMapper;
import tv.fenlebex.library.managers.vod.mapper.ContentDetailsMapper;
import tv.fenlebex.library.managers.vod.mapper.ContentMapper;
import tv.fenlebex.library.managers.vod.mapper.StreamTypeMapper;
import tv.fenlebex.library.managers.vod.model.DeviceType;
import tv.fenlebex.library.managers.vod.model.StreamType;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.library.managers.vod.model.detail.ContentDetail;
import tv.fenlebex.library.managers.vod.model.detail.ContentDetailResponse;
import tv.fenlebex.library.managers.vod.model.response.CategoryResponse;
import tv.fenlebex.library.managers.vod.model.response.LibraryEnvelope;
import tv.fenlebex.library.managers.vod.model.response.LibraryResponse;
import tv.fenlebex.library.managers.vod.model.response.VodCategory;

/**
 * Class for managing Vod service related data
 */
public class VodManagerImpl implements VodService {
    /**
     * Created on the first getInstance call and then shared by all callers; the class keeps no
     * per-request fields.
     */
    private static VodService instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized VodService getInstance() {
        if (instance == null) {
            instance = new VodManagerImpl();
        }
        return instance;
    }

    /**
     * Reads the configured category type names and converts each with
     * VodCategoryType.getTypeForName, keeping configuration order; the resulting list becomes the
     * category filter in getCategories.
     */
    private List<VodCategoryType> getCategoriesOrder() {
        List<String> typeNames = ConfigurationManagerImpl.getInstance().get("local.VOD_CATEGORIES_ORDER", List.class);
        List<VodCategoryType> categories = new ArrayList<>();
        for (String typeName : typeNames) {
            categories.add(VodCategoryType.getTypeForName(typeName));
        }
        return categories;
    }

    @Override
    public List<VodCategoryDto> getCategories() throws GraphQLException, NoUserLoggedInException {
        // Library-level query: the category filter limits which category types come back, and
        // createQueryConfig gets true here as in getContentsByTypes, while single-category and
        // single-content lookups pass false.
        CategoryFilter categoryFilter = new CategoryFilter.CategoryFilterBuilder()
                .setCategories(getCategoriesOrder())
                .build();
        VodQuery query = new VodQuery.Builder()
                .setOptions(createQueryConfig(true))
                .setFilter(categoryFilter)
                .build();

        // The response is read as LibraryEnvelope, and only data.vodLibrary.categories is passed
        // on to CategoryMapper.
        LibraryEnvelope libraryEnvelope = GraphQLClient.getInstance().query(query.getQuery(), LibraryEnvelope.class);
        return mapCategories(libraryEnvelope.getData().getVodLibrary().getCategories());
    }

    @Override
    public List<VodContentDto> getContentsForCategory(String categoryId) throws GraphQLException, NoUserLoggedInException {

        // Fetches one category by id and maps the items of its content connection rather than its
        // subcategories.
        CategoryQuery categoryQuery = new CategoryQuery.CategoryQueryBuilder()
                .setId(categoryId)
                .setFilter(createQueryConfig(false))
                .build();

        CategoryResponse response = GraphQLClient.getInstance().query(categoryQuery.getText(), CategoryResponse.class);
        return mapContentList(response.getData().getCategory().getContentConnection().getContents());
    }

    @Override
    public List<VodContentDto> getContentsByTypes(List<VodCategoryType> categories, int count) throws GraphQLException, NoUserLoggedInException {
        // count goes to VodLibraryQuery; the categories in the response are flattened into a
        // single content list by mapContentListFromTypes.
        CategoryFilter categoryFilter = new CategoryFilter.CategoryFilterBuilder()
                .setCategories(categories)
                .build();
        VodLibraryQuery vodLibraryQuery = new VodLibraryQuery.VodLibraryQueryBuilder()
                .setFilter(createQueryConfig(true))
                .setCategoryFilter(categoryFilter)
                .setCount(count)
                .build();

        LibraryResponse libraryResponse = GraphQLClient.getInstance().query(vodLibraryQuery.getText(), LibraryResponse.class);
        return mapContentListFromTypes(libraryResponse.getData().getVodLibrary().getCategories());
    }


    @Override
    public VodContentDetailsDto getContentDetails(String id) throws GraphQLException, NoUserLoggedInException {
        // Plain lookup without category context; the id is sent exactly as given.
        return getContentDetailsFor(id, null);
    }

    @Override
    public VodContentDetailsDto getCmContentDetails(String cmId) throws GraphQLException, NoUserLoggedInException {
        // Prefixes the id with "cm-", so cmId "42" is looked up as "cm-42"; getContentByCmId uses
        // the same prefix.
        return getContentDetailsFor("cm-" + cmId, null);
    }

    @Override
    public VodContentDetailsDto getCmContentDetailsFor(String cmId, String categoryId) throws GraphQLException, NoUserLoggedInException {
        return getContentDetailsFor("cm-" + cmId, categoryId);
    }

    /**
     * Shared by the three detail lookups above; categoryId is null when reached through
     * getContentDetails or getCmContentDetails.
     */
    @Override
    public VodContentDetailsDto getContentDetailsFor(String id, String categoryId) throws GraphQLException, NoUserLoggedInException {
        ContentCollectionQuery query = new ContentCollectionQuery.ContentCollectionQueryBuilder()
                .setId(id)
                .setCategoryId(categoryId)
                .setFilter(createQueryConfig(false))
                .build();

        // data.content is mapped by ContentDetailsMapper into the full details DTO.
        ContentDetailResponse response = GraphQLClient.getInstance().query(query.getText(), ContentDetailResponse.class);
        return mapContentDetails(response.getData().getContent());
    }

    /**
     * Uses ContentQuery and ContentMapper, giving the short content DTO, although the response is
     * read into the same ContentDetailResponse type as the detail lookups.
     */
    @Override
    public VodContentDto getContentByCmId(String cmId) throws GraphQLException, NoUserLoggedInException {
        ContentQuery query = new ContentQuery.ContentQueryBuilder()
                .setId("cm-" + cmId)
                .setFilter(createQueryConfig(false))
                .build();

        ContentDetailResponse response = GraphQLClient.getInstance().query(query.getText(), ContentDetailResponse.class);
        return mapContent(response.getData().getContent());
    }

    /**
     * Same flow as getContentByCmId but with the "ci-" prefix, so ciId "7" becomes "ci-7".
     */
    @Override
    public VodContentDto getContentByCiId(String ciId) throws GraphQLException, NoUserLoggedInException {
        ContentQuery query = new ContentQuery.ContentQueryBuilder()
                .setId("ci-" + ciId)
                .setFilter(createQueryConfig(false))
                .build();

        ContentDetailResponse response = GraphQLClient.getInstance().query(query.getText(), ContentDetailResponse.class);
        return mapContent(response.getData().getContent());
    }

    /**
     * Builds the options every query carries: the device profile as a one-element list, the
     * protocols reported by the media layer, and age rating set to 0. Both helpers run on every
     * call, so a change in device or protocol state shows up in the next query.
     */
    private Filter createQueryConfig(boolean isContent) {
        return new Filter.FilterBuilder()
                .setContent(isContent)
                .setMediaResourceProfiles(Collections.singletonList(getDeviceType()))
                .setMediaResourceProtocols(getMediaTypes())
                .setAgeRating(0)
                .build();
    }

    private List<StreamType> getMediaTypes() {
        return StreamTypeMapper.toStreamTypes(MediaResourceProvider.getInstance().getProtocols());
    }

    /**
     * Maps the device manager's type onto the VOD model's type: STB, MOBILE_DEVICE and TABLET have
     * direct counterparts, and every other value falls back to PC_WEB.
     */
    private DeviceType getDeviceType() {
        DeviceType vodType;
        switch (DeviceManagerImpl.getInstance().getDeviceType()) {
            case STB:
                vodType = DeviceType.STB;
                break;
            case MOBILE_DEVICE:
                vodType = DeviceType.MOBILE;
                break;
            case TABLET:
                vodType = DeviceType.TABLET;
                break;
            default:
                vodType = DeviceType.PC_WEB;
                break;
        }
        return vodType;
    }

    private List<VodCategoryDto> mapCategories(List<VodCategory> categories) {
        AbstractMapper<VodCategory, VodCategoryDto> mapper = new CategoryMapper();
        return mapper.mapAll(categories);
    }

    private VodContentDetailsDto mapContentDetails(ContentDetail data) {
        AbstractMapper<ContentDetail, VodContentDetailsDto> mapper = new ContentDetailsMapper();
        return mapper.map(data);
    }

    private VodContentDto mapContent(ContentDetail data) {
        AbstractMapper<ContentDetail, VodContentDto> mapper = new ContentMapper();
        return mapper.map(data);
    }

    private List<VodContentDto> mapContentList(List<ContentDetail> collection) {
        AbstractMapper<ContentDetail, VodContentDto> mapper = new ContentMapper();
        return mapper.mapAll(collection);
    }

    /**
     * Returns an empty list rather than null when the response has no categories; otherwise
     * appends each category's mapped contents in response order, so items from several categories
     * are concatenated, not merged or deduplicated.
     */
    private List<VodContentDto> mapContentListFromTypes(List<VodCategory> collection) {
        List<VodContentDto> contents = new ArrayList<>();
        if (collection != null) {

            CategoryContentsMapper mapper = new CategoryContentsMapper();

            for (VodCategory category : collection) {
                contents.addAll(mapper.map(category));
            }
        }
        return contents;
    }

    /**
     * Sends one POST per id, filling the {contentMediaId} placeholder each time. The event is
     * dispatched once after the loop: if a request throws RestApiException the remaining ids are
     * not sent and no event fires, while an empty list sends nothing but still fires it.
     * NoUserLoggedInException is thrown before any request goes out.
     */
    @Override
    public void addFavorites(List<String> contentIds) throws NoUserLoggedInException, RestApiException {
        String url = buildFavouritesUrl(UserManager.getInstance().getLoggedInUser());
        RequestParams params = new RequestParams();
        for (String contentId : contentIds) {
            params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
            OkHttpRestApi.getInstance().post2(url.replace("{contentMediaId}", contentId), params);
        }
        EventBus.getInstance().dispatch(ManagerEvent.FAVORITE_MOVIES_CHANGED);
    }

    /**
     * Mirror of addFavorites that sends DELETE to the same per-content URLs; the same failure and
     * event rules apply.
     */
    @Override
    public void removeFavorites(List<String> contentIds) throws NoUserLoggedInException, RestApiException {
        String url = buildFavouritesUrl(UserManager.getInstance().getLoggedInUser());
        RequestParams params = new RequestParams();
        for (String contentId : contentIds) {
            params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
            OkHttpRestApi.getInstance().delete2(url.replace("{contentMediaId}", contentId), params);
        }
        EventBus.getInstance().dispatch(ManagerEvent.FAVORITE_MOVIES_CHANGED);
    }

    /**
     * Joins the middleware address with the favourites path template, then fills {regionId} and
     * {userId}, leaving {contentMediaId} for the callers to replace per item. For region 3 and
     * profile 12, "{regionId}" becomes "3" and "{userId}" becomes "12".
     */
    private String buildFavouritesUrl(UserProfile user) {
        ConfigurationApi configurationManager = ConfigurationManagerImpl.getInstance();
        return configurationManager.get("local.MIDDLEWARE_ADDRESS", String.class)
                .concat(configurationManager.get("local.MEDIA_FAVOURITES_URL", String.class))
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));
    }
}
