/*
 * Supplies the promotions list for the logged-in profile, serving it from the shared cache when an
 * entry exists and otherwise fetching it from the promotions endpoint. The request URL comes from
 * configuration keys with the user's region filled in, and the language parameter comes from the
 * localization manager. A fetched list is cached per profile for the max age the response reports,
 * and PROMOTIONS_REFRESHED is dispatched only after such a fetch.
 */
package tv.fenlebex.library.managers.content.impl;

import java.util.List;

import tv.fenlebex.library.managers.content.api.contentlist.ContentListSource;
import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.content.channel.request.ContentItemCache;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.CacheKey;

/**
 * {@link ContentListSource} implementation for promotions.
 */
public class PromotionsManagerImpl implements ContentListSource {

    private static PromotionsManagerImpl instance;

    private PromotionsManagerImpl() {
    }

    /**
     * Static method to get singleton instance.
     *
     * @return {@link ContentListSource} instance
     */
    public static ContentListSource getInstance() {
        if (instance == null) {
            instance = new PromotionsManagerImpl();
        }

        return instance;
    }

    @Override
    public List<ContentItem> getContentList() throws RestApiException, NoUserLoggedInException {
        // The profile id keys the cache entry and the region id goes into the URL, so each profile
        // keeps its own list.
        UserProfile user = UserManager.getInstance().getLoggedInUser();

        // check in cache
        List<ContentItem> promotions = (List<ContentItem>) CacheManagerImpl.getInstance()
                .get(CacheKey.PROMOTIONS, String.valueOf(user.getProfileId()), List.class);
        // Null means this profile has no cached entry. A hit returns at once, with no request and
        // no event.
        if (promotions == null) {
            RequestParams params = new RequestParams();
            params.put("language", LocalizationManager.getInstance().getShortLanguage());

            RestResponse response = OkHttpRestApi.getInstance()
                    .getList(ContentItemCache.class, buildPromotionsUrl(user), params);

            // The cache entry below expires after response.getMaxAge(), so the server decides how
            // long the list is reused.
            promotions = (List<ContentItem>) response.getData();

            // store in cache
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.PROMOTIONS,
                    String.valueOf(user.getProfileId()), promotions, response.getMaxAge());
            // Listeners hear of a refresh only after a fetch has been stored.
            EventBus.getInstance().dispatch(ManagerEvent.PROMOTIONS_REFRESHED);
        }
        return promotions;
    }

    /**
     * Method to build the promotions request url.
     *
     * @param user the {@link tv.fenlebex.library.managers.user.api.profile.UserProfile}
     * @return the promotions request url
     */
    private String buildPromotionsUrl(UserProfile user) {
        // get throws IllegalArgumentException if either key is missing from the configuration.
        ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
        String url = configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.PROMOTIONS_LIST_URL", String.class);
        // For region 3, the address followed by /restapi/rest/{regionId}/promotions becomes the
        // address followed by /restapi/rest/3/promotions.
        return url.replace("{regionId}", String.valueOf(user.getRegionId()));
    }
}
