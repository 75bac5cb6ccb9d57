/*
 * Serves the logged-in profile's live channels and channel categories, and keeps track of its
 * current and previous channel and category. Server channel and category lists are fetched over
 * REST, merged with the profile's own channel and category data, and cached in CacheManagerImpl.
 * Channel data is keyed by profile id and the category list by region id. fetchChannelMap builds
 * the merged channel map that loadChannelMap hands to most lookups, and collectCategoryChannels
 * walks the category tree to turn a category into an ordered channel list. The shared channelState
 * is read by the selection getters, written by addChannelToCategory and selectDefaultChannel, and
 * replaced on login. EventBus notifications evict the cached lists so that later calls fetch them
 * again.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.info.CategoryInfo;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo2;
import tv.fenlebex.library.managers.content.api.channel.info.UserCategoryInfo;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.user.CurrentInformation;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.request.CategoryListRequest;
import tv.fenlebex.library.managers.content.impl.request.ChannelInfoRequest;
import tv.fenlebex.library.managers.content.channel.request.ChannelListCache;
import tv.fenlebex.library.managers.content.channel.request.ChannelMapCache;
import tv.fenlebex.library.managers.content.impl.request.TopPlayedChannelsRequest;
import tv.fenlebex.library.managers.content.impl.request.UserChannelListRequest;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.ChannelSetEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Singleton that also listens for manager events; its only constructor is private, so instances
 * come from getInstance or init.
 */
public class ChannelManagerImpl implements ChannelManager, EventListener {

    /**
     * Created by the first call to getInstance or init; both build it only while it is still null.
     */
    private static ChannelManagerImpl instance;

    /**
     * Selection state for the logged-in profile: current and previous channel id, and current and
     * previous category id, where a negative category means none is selected. It is non-null once
     * the constructor has run, and a login event replaces it with the new profile's state.
     */
    private CurrentInformation channelState;

    /**
     * Loads the saved selection for whoever is logged in, falls back to a profile-less state, then
     * subscribes to the five events handled in onEventReceived.
     */
    private ChannelManagerImpl() {
        try {
            // Throws NoUserLoggedInException when nobody is logged in; that case is caught below
            // and only logged.
            UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
            channelState = new CurrentInformation(userProfile.getProfileId());
        } catch (NoUserLoggedInException nuli) {
            Logger.error("ChannelManager", "Current information initialization failed: " + nuli.getMessage());
        }

        // Only the failed lookup above leaves this null; a state without a profile id means later
        // reads of channelState never meet null.
        if (channelState == null) {
            channelState = new CurrentInformation(null);
        }

        // Events start arriving as soon as the singleton exists, before any channel data has been
        // loaded.
        EventBus.getInstance().register(this,
                ManagerEvent.RESOURCE_CHANGED,
                ManagerEvent.USER_LANGUAGE_CHANGED,
                ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED,
                ManagerEvent.USER_LOGGED_OUT,
                ManagerEvent.USER_LOGGED_IN
        );
    }



    /**
     * Evicts cached lists when the data behind them may have changed. Channel or subscription
     * changes drop the channel lists and the channel map built from them, and announce
     * CHANNEL_LIST_REFRESHED. Category changes drop
     * both category lists. A language change or login also drops the mosaic list but dispatches
     * nothing, and logout only drops the channel lists.
     */
    @Override
    public void onEventReceived(final ManagerEvent managerEvent, final Event event) {
        if (managerEvent == ManagerEvent.RESOURCE_CHANGED) {
            // A null type means nothing is evicted and nothing is dispatched.
            final ResourceType resourceType = ResourceChangedEvent.resourceFrom(managerEvent, event);
            if (resourceType != null) {
                if (resourceType == ResourceType.CHANNELS || resourceType == ResourceType.ACTIVE_SUBSCRIPTIONS) {
                    clearChannelCaches();
                    EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_LIST_REFRESHED);
                } else if (resourceType == ResourceType.CHANNEL_CATEGORIES) {
                    CacheManagerImpl.getInstance().removeGroup(CacheKey.CATEGORIES_LIST);
                    CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_CATEGORIES_LIST);
                    EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_CATEGORIES_REFRESHED);
                }
            }
        } else if (managerEvent == ManagerEvent.USER_LANGUAGE_CHANGED || managerEvent == ManagerEvent.USER_LOGGED_IN) {
            // The new profile's selection has to replace the old one, otherwise channel and
            // category ids from the previous profile would stay selected.
            if (managerEvent == ManagerEvent.USER_LOGGED_IN) {
                try {
                    // Reads the profile again instead of trusting the event payload; if that read
                    // fails, the state gets a null profile id, just as in the constructor.
                    channelState = new CurrentInformation(UserManager.getInstance().getLoggedInUser().getProfileId());
                } catch (NoUserLoggedInException nuli) {
                    Logger.error("ChannelManager", "Current information initialization failed: " + nuli.getMessage());
                    channelState = new CurrentInformation(null);
                }
            }
            clearChannelCaches();
            CacheManagerImpl.getInstance().removeGroup(CacheKey.CATEGORIES_LIST);
            CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_CATEGORIES_LIST);
            CacheManagerImpl.getInstance().removeGroup(CacheKey.MOSAIC_CHANNEL_LIST);
        } else if (managerEvent == ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED) {
            clearChannelCaches();
            EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_LIST_REFRESHED);
        } else if (managerEvent == ManagerEvent.USER_LOGGED_OUT) {
            clearChannelCaches();
        }
    }

    /**
     * Drops the three groups read by getServerChannelMap, getUserChannelMap and loadChannelMap, so
     * their next calls go back to the network.
     */
    private void clearChannelCaches() {
        CacheManagerImpl.getInstance().removeGroup(CacheKey.CHANNEL_LIST);
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_CHANNEL_LIST);
        CacheManagerImpl.getInstance().removeGroup(CacheKey.CHANNEL_MAP);
    }



    /**
     * Creates the singleton on first use; init does the same check, so it doesn't matter which of
     * the two runs first.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManagerImpl();
        }

        return instance;
    }

    /**
     * Lets startup code build the manager, and so register its listeners, before any channel call
     * is made; it does nothing when the instance already exists.
     */
    public static void init() {
        if (instance == null) {
            instance = new ChannelManagerImpl();
        }
    }



    /**
     * Returns the merged, cached channel map; with allowExpired true, an expired cache entry is
     * returned instead of triggering a refetch.
     */
    @Override
    public Map<String, UserChannel> getChannelMap(final boolean allowExpired) throws RestApiException, NoUserLoggedInException {
        return loadChannelMap(allowExpired);
    }

    /**
     * Builds a separate, uncached map from the server channel list and the user channel list
     * rather than from the merged channel map. A channel is kept only when StoreManager reports at
     * least one LIVE product for its id in a state other than UNAVAILABLE. A failed product lookup
     * is logged and drops that channel alone, and a new HashMap is returned on every call.
     */
    @Override
    public Map<String, UserChannel> getChannelMap() throws RestApiException, NoUserLoggedInException {
        Log.d("ChannelManager", "getAllChannels: ");

        final Map<String, UserChannelInfo> userChannelMap = getUserChannelMap();
        final Map<String, ChannelInfo> serverChannelMap = getServerChannelMap();
        final Map<String, UserChannel> myChannelMap = new HashMap<>();

        for (Map.Entry<String, ChannelInfo> stringChannelInfoEntry : serverChannelMap.entrySet()) {
            final ChannelInfo channelInfo = stringChannelInfoEntry.getValue();
            // The user entry is null when the profile has no data for this channel; it is passed
            // to UserChannel as is.
            final UserChannel userChannel = new UserChannel(userChannelMap.get(stringChannelInfoEntry.getKey()), channelInfo);
            if (userChannel.hasChannelInfo()) {
                try {
                    //add only if the channel belongs to one of the products I can see
                    final List<Product> products = StoreManager.getInstance().getProducts(
                            String.valueOf(stringChannelInfoEntry.getKey()),
                            ProductType.LIVE);
                    // Any matching product is enough, so one available product among several
                    // unavailable ones still keeps the channel.
                    if (CollectionUtils.exists(products, new Predicate<Product>() {
                        @Override
                        public boolean apply(Product input) {
                            return isAvailable(input);
                        }

                        public boolean isAvailable(Product product) {
                            return product.getState() != ProductState.UNAVAILABLE;
                        }
                    })) {
                        myChannelMap.put(stringChannelInfoEntry.getKey(), userChannel);
                    } else {
                        Logger.warn("ChannelManager", String.format(
                                "Not adding channel %s to channel list since channel doesn't belong to any product in my subscription or any public subscription!",
                                channelInfo.getName()
                        ));
                    }
                } catch (Exception e) {
                    // The catch sits inside the loop, so one channel's failure doesn't stop the
                    // remaining channels from being checked.
                    Logger.error("ChannelManager", e);
                }
            }
        }
        return myChannelMap;
    }

    /**
     * Pairs every server category with the profile's data for it, in server order. Leaf categories
     * without channels are skipped unless their type is ALL or FAVORITES. For example, an empty
     * leaf category is dropped, while an empty parent category whose channels sit in its children
     * is kept.
     */
    @Override
    public List<UserChannelCategory> getAllCategories() throws RestApiException, NoUserLoggedInException {
        // false means an expired user category list is fetched again rather than reused.
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        List<UserChannelCategory> categoryList = new ArrayList<>();

        for (CategoryInfo serverCategory : allCategories) {
            // discard empty leaf categories: except total channel list, favorites channel list
            if ((serverCategory.getChannelIds() == null || serverCategory.getChannelIds().size() == 0)
                    && serverCategory.getType() != ChannelType.ALL
                    && serverCategory.getType() != ChannelType.FAVORITES
                    && serverCategory.isLeaf()) {
                Logger.warn("ChannelManager", "getChannelCategories: Skipping category " + serverCategory.getName() + " since it doesn't contain any channels...");
                continue;
            }

            // null when the profile has no data for this id; the category is then built from
            // server data alone.
            final UserCategoryInfo userCategory = findCategoryDetail(userCategories, serverCategory.getId());
            final UserChannelCategory category = new UserChannelCategory(serverCategory, userCategory);

            categoryList.add(category);
        }

        return categoryList;
    }

    /**
     * Selects categories by position in the tree. With parentID null, includeLeaves true returns
     * every leaf at any depth and false returns the top-level categories. With a parentID, only
     * its direct children are returned. For example, with categories 1 (top), 2 (child of 1, leaf)
     * and 3 (top, leaf): (null, true) gives 2 and 3, (null, false) gives 1 and 3, and (1, any)
     * gives 2. An empty result throws, so asking for the children of a leaf throws as well.
     */
    @Override
    public List<UserChannelCategory> getCategories(final Long parentID, final boolean includeLeaves) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        List<UserChannelCategory> categoryList = new ArrayList<>();
        for (CategoryInfo serverCategory : allCategories) {
            // Can only be true when no parentID is given, because of the final condition.
            final boolean firstLevelAndIncludeLeaves = (
                    includeLeaves && serverCategory.isLeaf()
                    || !includeLeaves && serverCategory.getParentId() == null
            ) && parentID == null;

            // When parentID is null, equals(null) is false, so this branch never matches top-level
            // categories.
            final boolean childrenOfDesiredCategory = serverCategory.getParentId() != null && serverCategory.getParentId().equals(parentID);

            if (firstLevelAndIncludeLeaves || childrenOfDesiredCategory){
                final UserCategoryInfo userCategory = findCategoryDetail(userCategories, serverCategory.getId());
                categoryList.add(new UserChannelCategory(serverCategory, userCategory));
            }
        }

        // Empty input lists and unknown parent ids both end up here.
        if (categoryList.isEmpty()) {
            throw new CategoryNotFoundException("Categories not found.");
        }
        return categoryList;
    }

    /**
     * For a non-null id, returns the level that contains that category, meaning its siblings,
     * including itself, and not its children. For example, with category 7 under parent 3, the
     * result is the children of 3. For a top-level category, the result is the top-level list. An
     * unknown id throws before any list is built.
     */
    @Override
    public List<UserChannelCategory> getCategories(final Long parentId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        if (parentId == null) {
            return getCategories((Long) null, false);
        } else {
            final List<CategoryInfo> allCategories = getCategories();
            final CategoryInfo actualCategory = findCategory(allCategories, parentId);
            if (actualCategory == null) {
                throw new CategoryNotFoundException("Category with id " + parentId + " not found.");
            }
            return getCategories(actualCategory.getParentId(), false);
        }
    }

    /**
     * Passes false as the last argument, which reaches loadChannelMap as allowExpired, so an
     * expired channel map is fetched again.
     */
    @Override
    public List<UserChannel> getChannels(final long categoryID, final boolean addUserData) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        return getCategoryChannels(categoryID, addUserData, false);
    }

    /**
     * The third argument is passed on to loadChannelMap as allowExpired.
     */
    public List<UserChannel> getCategoryChannels(long categoryID, boolean addUserData, boolean bypassAgeRating) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        return collectCategoryChannels(allCategories, userCategories, categoryID, addUserData, bypassAgeRating);
    }

    /**
     * Collects the ids of the category's channels in the order produced by
     * collectCategoryChannels, with user data and with an expired channel map accepted.
     */
    private List<String> getChannelIds(long categoryID) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        List<String> channelIds = new ArrayList<String>();
        for (final UserChannel channel : getCategoryChannels(categoryID, true, true)) {
            channelIds.add(channel.getChannelId());
        }
        return channelIds;
    }

    /**
     * Goes through getChannelMap(true), so an expired cached map is accepted here rather than
     * refetched.
     */
    @Override
    public UserChannel getChannel(String channelId) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        final Map<String, UserChannel> channelMap = getChannelMap(true);

        final UserChannel channel = channelMap.get(channelId);

        if (channel == null) {
            throw new ChannelNotFoundException("Channel with id " + channelId + " not found!");
        }

        return channel;
    }

    /**
     * Scans the whole map linearly; if several channels share a number, the one returned depends
     * on the map's iteration order, which isn't ordered by number.
     */
    @Override
    public UserChannel getChannel(int channelNumber) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        final Map<String, UserChannel> channelMap = loadChannelMap(true);
        UserChannel result = null;

        for (Map.Entry<String, UserChannel> entry : channelMap.entrySet()) {
            if (entry.getValue().getNumber() == channelNumber) {
                result = entry.getValue();
                break;
            }
        }

        if (result == null) {
            throw new ChannelNotFoundException("Channel with number " + channelNumber + " not found!");
        }

        return result;
    }

    /**
     * Returns the favourites channels. The ids come from the profile's data for every FAVORITES
     * server category, or, when that gives nothing, from the server FAVORITES categories
     * themselves. Ids missing from the channel map are dropped, and an id listed in two favourites
     * categories appears twice. Without any FAVORITES category the result is empty.
     */
    @Override
    public List<UserChannel> getChannelList() throws NoUserLoggedInException, RestApiException {
        final Map<String, UserChannel> channelMap = loadChannelMap(false);
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        List<String> channelIds = new ArrayList<String>();
        List<UserChannel> channels = new ArrayList<UserChannel>();
        // Type match against the server list; the profile's data carries no type, so it is matched
        // by id below.
        final List<CategoryInfo> favoriteCategories = filterCategoriesByType(allCategories, ChannelType.FAVORITES);

        if (!favoriteCategories.isEmpty()) {
            for (final UserCategoryInfo userCategory : userCategories) {
                boolean exists = CollectionUtils.exists(favoriteCategories, new Predicate<CategoryInfo>() {
                    @Override
                    public boolean apply(CategoryInfo input) {
                        return isSameCategory(input);
                    }

                    public boolean isSameCategory(CategoryInfo serverCategory) {
                        return userCategory.getId().equals(serverCategory.getId());
                    }
                });
                // Only profile entries whose id is a FAVORITES server category contribute ids.
                if (exists) {
                    channelIds.addAll(userCategory.getChannelIds());
                }
            }
            // Also reached when the profile has a favourites entry whose channel list is empty.
            // For example, a profile entry with [] and a server favourites list [5, 8] gives 5 and
            // 8.
            if (channelIds.isEmpty()) {
                for (CategoryInfo category : favoriteCategories) {
                    channelIds.addAll(category.getChannelIds());
                }
            }
        }

        // Keeps the order of the id list, not channel-number order.
        if (!channelIds.isEmpty()) {
            for (String channelId : channelIds) {
                final UserChannel channel = channelMap.get(channelId);
                if (channel != null) {
                    channels.add(channel);
                }
            }
        }
        return channels;
    }

    /**
     * Builds the top-played channels in the order of the top-played id list. When none of them
     * resolve, it falls back to the first six entries of the first ALL category. A missing ALL
     * category is logged and the empty list is returned.
     */
    @Override
    public List<UserChannel> getVisibleChannels() throws RestApiException, NoUserLoggedInException {
        final Map<String, UserChannel> channelMap = loadChannelMap(false);
        final List<String> channelIds = getTopPlayedChannelIds();
        List<UserChannel> userChannels = new ArrayList<UserChannel>();

        if (channelIds != null && !channelIds.isEmpty()) {
            for (String channelId : channelIds) {
                if (channelMap != null) {
                    for (UserChannel channel : channelMap.values()) {
                        // Matches on the channel uid, ignoring case, not on the map key; every
                        // channel with that uid is added, and each id scans all channels.
                        if (channel.getUid().equalsIgnoreCase(channelId)) {
                            userChannels.add(channel);
                        }
                    }
                }
            }
        }

        if (userChannels.size() == 0) { // just in case getTopPlayedChannelIds() has returned empty list
            try {
                List<UserChannelCategory> categories = getCategories(ChannelType.ALL);

                if (categories.size() >= 1) { // some kind of kludge/failsafe
                    UserChannelCategory category = categories.get(0);
                    List<String> channels = category.getChannelIds();

                    // Checks positions 0 to 5 only; shorter lists and ids missing from the map
                    // give fewer channels. For example, a list of 4 ids yields at most 4 channels.
                    for (int i = 0; i < 6; i++) {
                        if (channels.size() >= i + 1) {
                            UserChannel theRightChannel = channelMap.get(channels.get(i));
                            if (theRightChannel != null) {
                                userChannels.add(theRightChannel);
                            }
                        }
                    }
                }
            } catch (CategoryNotFoundException cpnf) {
                Logger.error("ChannelManager", cpnf);
            }
        }

        return userChannels;
    }

    /**
     * Unlike most lookups here, it passes true so an expired user category list is reused instead
     * of refetched.
     */
    @Override
    public UserChannelCategory getCategory(long categoryId) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException {
        final List<UserCategoryInfo> userCategories = getUserCategories(true);
        final List<CategoryInfo> allCategories = getCategories();

        final CategoryInfo serverCategory = findCategory(allCategories, categoryId);

        // Only the server list decides whether the id exists; profile data alone is not enough.
        if (serverCategory == null) {
            throw new CategoryNotFoundException("Category with id " + categoryId + " not found.");
        }

        final UserCategoryInfo userCategory = findCategoryDetail(userCategories, serverCategory.getId());

        return new UserChannelCategory(serverCategory, userCategory);
    }

    /**
     * Returns every server category of the given type, in server order and paired with the
     * profile's data, and throws when there is none.
     */
    @Override
    public List<UserChannelCategory> getCategories(final ChannelType type) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException {
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        final List<CategoryInfo> serverCategories = filterCategoriesByType(allCategories, type);
        if (serverCategories.isEmpty()) {
            throw new CategoryNotFoundException("Category with type " + type + " not found.");
        }

        List<UserChannelCategory> userCategoryList = new ArrayList<UserChannelCategory>(serverCategories.size());
        for (CategoryInfo category : serverCategories) {
            final UserCategoryInfo userCategory = findCategoryDetail(userCategories, category.getId());
            userCategoryList.add(new UserChannelCategory(category, userCategory));
        }

        return userCategoryList;
    }

    @Override
    public void updateChannel(String channelId, String audioLanguage, String subtitleLanguage) throws NoUserLoggedInException, RestApiException {
        // Returns before the login check, so a call with nothing to change needs no logged-in user
        // and makes no request.
        if (audioLanguage == null && subtitleLanguage == null) {
            return;
        }

        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException

        // Only the languages that were given are sent, so a null value leaves that setting
        // unchanged in the request.
        final RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        if (audioLanguage != null) {
            params.put("audio_language", audioLanguage);
        }
        if (subtitleLanguage != null) {
            params.put("subtitle_language", subtitleLanguage);
        }
        final String serviceUrl = buildChannelChangeUrl(userProfile, channelId);
        // Sends a PUT with the device uid and languages; no cache is evicted here.
        OkHttpRestApi.getInstance().put2(serviceUrl, params);
    }

    /**
     * Selects a channel as the current one and works out the category to go with it. The channel
     * must be in the channel map, and a given category id must exist in the server list. The
     * current channel and category in channelState are updated, CHANNEL_SET and CATEGORY_SET are
     * dispatched for real changes, and the state is persisted. The ALL category replaces the
     * requested or current category whenever the channel isn't found in it.
     */
    @Override
    public void addChannelToCategory(String channelId, Long categoryId) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException, ChannelNotFoundException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
        final Map<String, UserChannel> channelMap = loadChannelMap(true);
        final List<UserCategoryInfo> userCategories = getUserCategories(true);
        final List<CategoryInfo> allCategories = getCategories();
        final List<String> channelIds;
        final UserChannel channel = channelMap.get(channelId);
        CategoryInfo newCategory = null;

        if (channel == null) {
            throw new ChannelNotFoundException("Channel with id " + channelId + " not found!");
        }

        if (categoryId != null) {
            newCategory = findCategory(allCategories, categoryId);
            if (newCategory == null) {
                throw new CategoryNotFoundException("Category with id " + categoryId + " not found.");
            }
        }

        // With an explicit category, its channel ids come from getChannelIds, which accepts an
        // expired channel map; if the channel isn't among them, the first ALL category is chosen
        // instead.
        if (newCategory != null) {
            final UserCategoryInfo userCategory = findCategoryDetail(userCategories, categoryId);
            channelIds = userCategory != null && !userCategory.getChannelIds().isEmpty()
                    ? getChannelIds(userCategory.getId())
                    : getChannelIds(newCategory.getId());
            if (!channelIds.contains(channelId)) {
                final List<CategoryInfo> all = filterCategoriesByType(allCategories, ChannelType.ALL);
                if (!all.isEmpty()) {
                    newCategory = all.get(0);
                }
            }
        } else {
            // A negative category means nothing is selected yet, so the first ALL category is
            // used.
            if (channelState.getCurrentCategory() < 0) {
                final List<CategoryInfo> all = filterCategoriesByType(allCategories, ChannelType.ALL);
                if (all != null && !all.isEmpty()) {
                    newCategory = all.get(0);
                }
            } else if (getNextPreviousChannel(channelId, getSelectedCategory().getId(), true) == null) { // current channel doesn't belong to selected category, then we reset category to allchannels
                final List<CategoryInfo> all = filterCategoriesByType(allCategories, ChannelType.ALL);
                if (all != null && !all.isEmpty()) {
                    newCategory = all.get(0);
                }
            }
        }

        // False on the very first selection, since there was no previous channel, and false when
        // the same channel is selected again; in both cases no CHANNEL_SET is sent.
        final boolean channelSet = channelState.getCurrentChannel() != null && (!channelState.getCurrentChannel().equals(channelId));
        channelState.setCurrentChannel(channelId);
        boolean categorySet = false;
        if (newCategory != null) {
            // Same rule for categories. For example, moving from category 4 to 9 sets it, while
            // moving from -1 to 9 doesn't.
            categorySet = (channelState.getCurrentCategory() >= 0L && (!channelState.getCurrentCategory().equals(newCategory.getId())));
            channelState.setCurrentCategory(newCategory.getId());
        } else {
            channelState.setCurrentCategory(channelState.getCurrentCategory());
        }

        if (channelSet) {
            // getCurrentChannel reads the id stored just above, so the event carries the new
            // channel's uid and type.
            EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_SET, new ChannelSetEvent(getCurrentChannel().getUid(), getCurrentChannel().getType()));
        }

        if (categorySet) {
            EventBus.getInstance().dispatch(ManagerEvent.CATEGORY_SET);
        }

        // Persists after the events are dispatched, under the profile read at the start of the
        // call.
        channelState.persist(userProfile.getProfileId());
    }

    /**
     * When no channel is selected, selectDefaultChannel stores one and the recursive call then
     * takes the first branch.
     */
    @Override
    public UserChannel getCurrentChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        if (channelState.getCurrentChannel() != null) {
            return getChannel(channelState.getCurrentChannel());
        }
        selectDefaultChannel();
        return getCurrentChannel();
    }

    /**
     * Returns the channel stored as previous in channelState, or null when there is none.
     */
    @Override
    public UserChannel getFirstChannel() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException {
        if (channelState.getPreviousChannel() != null) {
            return getChannel(channelState.getPreviousChannel());
        }
        return null;
    }

    /**
     * selectDefaultChannel also sets the category to the first ALL category, so the recursive call
     * then returns it.
     */
    @Override
    public UserChannelCategory getSelectedCategory() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        if (channelState.getCurrentCategory() >= 0L) {
            return getCategory(channelState.getCurrentCategory());
        }
        selectDefaultChannel();
        return getSelectedCategory();
    }

    /**
     * Returns null, not an exception, when no previous category is recorded.
     */
    public UserChannelCategory getPreviousCategory() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        if (channelState.getPreviousCategory() >= 0L) {
            return getCategory(channelState.getPreviousCategory());
        }
        return null;
    }



    /**
     * Returns the channel before currentChannelID in the selected category, wrapping from the
     * first channel to the last.
     */
    @Override
    public UserChannel getChannelByName(String currentChannelID) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        return getAdjacentChannel(currentChannelID, false);
    }

    /**
     * Returns the channel after currentChannelID in the selected category, wrapping from the last
     * channel to the first.
     */
    @Override
    public UserChannel getChannelByCode(String currentChannelID) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        return getAdjacentChannel(currentChannelID, true);
    }

    /**
     * Resolves the selected category first, which may choose a default selection, and throws when
     * the channel isn't in that category.
     */
    private UserChannel getAdjacentChannel(final String currentChannelID, boolean next) throws NoUserLoggedInException, RestApiException, ChannelNotFoundException, CategoryNotFoundException {
        UserChannel channel = getNextPreviousChannel(currentChannelID, getSelectedCategory().getId(), next);
        if (channel == null) {
            throw new ChannelNotFoundException((next ? "Next" : "Previous") + " channel not found!");
        }
        return channel;
    }

    @Override
    public UserChannelBundle getCurrentSelection() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException, CategoryNotFoundException {
        // getCurrentChannel runs first, so if it had to choose a default, the category lookup
        // finds the category stored with it.
        return new UserChannelBundle(getCurrentChannel(), getSelectedCategory());
    }

    /**
     * Looks for the first category other than ALL that contains an AUDIO channel, and returns it
     * with no channel. Audio channels are tried in map iteration order, so when several categories
     * qualify, the one returned isn't fixed by channel number. It throws when no such category
     * exists.
     */
    @Override
    public UserChannelBundle getSelection() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final Map<String, UserChannel> channelMap = loadChannelMap(false);
        for (Map.Entry<String, UserChannel> entry : channelMap.entrySet()) {
            final UserChannel channel = entry.getValue();
            if (channel.getType() != ChannelType2.AUDIO) {
                continue;
            }
            // Called again for each audio channel; only the first call can trigger a fetch of the
            // category lists, later ones read the cache.
            final List<UserChannelCategory> categories = getAllCategories();
            for (UserChannelCategory category : categories) {
                if (category.getType() == ChannelType.ALL) {
                    continue;
                }
                // Uses the non-expired channel map and includes user data, matching each channel
                // by its id.
                final List<UserChannel> categoryChannels = getCategoryChannels(category.getId(), true, false);
                for (UserChannel categoryChannel : categoryChannels) {
                    if (categoryChannel.getChannelId().equals(entry.getValue().getChannelId())) {
                        return new UserChannelBundle(null, category);
                    }
                }
            }
        }

        throw new CategoryNotFoundException("Radio category not found!");
    }

    /**
     * The radio category of getSelection with the current channel when that is one of its audio
     * channels, otherwise with its first audio channel.
     */
    @Override
    public UserChannelBundle getCurrentRadioChannel() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final UserChannelCategory category = getSelection().getUserChannelCategory();
        UserChannel radioChannel = null;
        for (UserChannel channel : getCategoryChannels(category.getId(), true, false)) {
            // The first audio channel is taken, and a later one replaces it only if it is the
            // current channel. For example, with audio channels A, B, C and current B, the result
            // is B; with a non-audio current channel, it is A. The channel is null when the
            // category has no audio channel.
            if (channel.getType() == ChannelType2.AUDIO
                    && (radioChannel == null || channel.getChannelId().equals(channelState.getCurrentChannel()))) {
                radioChannel = channel;
            }
        }
        return new UserChannelBundle(radioChannel, category);
    }

    /**
     * Returns the first FAVORITES category with no channel; since getAllCategories never drops
     * FAVORITES categories, an empty one still qualifies.
     */
    @Override
    public UserChannelBundle getDefaultSelection() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final List<UserChannelCategory> categories = getAllCategories();
        for (UserChannelCategory category : categories) {
            if (category.getType() == ChannelType.FAVORITES) {
                return new UserChannelBundle(null, category);
            }
        }
        throw new CategoryNotFoundException("Favorite category not found!");
    }

    @Override
    public UserChannelBundle getLastSelection() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        // Either part of the bundle may be null when no previous channel or category is recorded.
        return new UserChannelBundle(getFirstChannel(), getPreviousCategory());
    }

    /**
     * Recursively turns a category into channels. For a leaf, the profile's id list replaces the
     * server list whenever it is non-null, and ids are resolved against the channel map. For a
     * parent, the channel lists of its children are concatenated without duplicates. Categories
     * that aren't reorderable are then sorted by channel number, and reorderable ones keep their
     * stored order.
     */
    private List<UserChannel> collectCategoryChannels(List<CategoryInfo> allCategories, List<UserCategoryInfo> userCategories, long id, boolean addUserData, boolean bypassAgeRating) throws CategoryNotFoundException, RestApiException, NoUserLoggedInException {
        final CategoryInfo serverCategory = findCategory(allCategories, id);
        List<UserChannel> channelList = new ArrayList<>();
        // Loaded before the category check, so a login or network failure here comes before
        // CategoryNotFoundException.
        final Map<String, UserChannel> channels = loadChannelMap(bypassAgeRating);

        if (serverCategory == null) {
            throw new CategoryNotFoundException("Category with id " + id + " not found.");
        } else if (serverCategory.isLeaf()) {
            List<String> channelIds = serverCategory.getChannelIds();
            final UserCategoryInfo userCategory = findCategoryDetail(userCategories, serverCategory.getId());
            // An empty profile list still replaces the server list, so that category then yields
            // no channels.
            if (userCategory != null && userCategory.getChannelIds() != null) {
                channelIds = userCategory.getChannelIds();
            }
            if (channelIds != null) {
                // Ids missing from the map are skipped silently rather than reported.
                if (addUserData) {
                    for (String channelId : channelIds) {
                        UserChannel channel = channels.get(channelId);
                        if (channel != null) {
                            channelList.add(channel);
                        }
                    }
                } else {
                    // Without user data, the product-filtered map from getChannelMap() is used, so
                    // channels with no available LIVE product are left out. Any failure there is
                    // printed and passed on to the caller.
                    try {
                        final Map<String, UserChannel> noUserChannelMap = getChannelMap();
                        for (String channelId : channelIds) {
                            UserChannel channel = noUserChannelMap.get(channelId);
                            if (channel != null) {
                                channelList.add(channel);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        } else {
            // Children are visited in server list order and each recursion scans the full list
            // again; each nested call also sorts its own result before it is merged here.
            for (CategoryInfo category : allCategories) {
                if (category.getParentId() != null && category.getParentId().equals(id)) {
                    final List<UserChannel> childChannelList = collectCategoryChannels(allCategories, userCategories, category.getId(), addUserData, bypassAgeRating);

                    for (UserChannel channel : childChannelList) {
                        // Uses UserChannel equality, so a channel in two child categories keeps
                        // its first position only; channels without channel info are dropped at
                        // this level.
                        if (!channelList.contains(channel) && channel.hasChannelInfo()) {
                            channelList.add(channel);
                        }
                    }
                }
            }
        }

        // Collections.sort is stable, so channels with equal numbers keep their collected order.
        if (!serverCategory.isReorderable()) {
            Collections.sort(channelList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareNumbers((UserChannel) lhs, (UserChannel) rhs);
                }

                public int compareNumbers(UserChannel lhs, UserChannel rhs) {
                    int lnum = lhs.getNumber();
                    int rnum = rhs.getNumber();

                    // Negative when lhs comes first. For example, numbers 5 and 12 give -7, so
                    // channel 5 is placed before 12.
                    return lnum - rnum;
                }
            });
        }

        return channelList;
    }

    /**
     * Finds the channel next to fromThisChannelID in the category's channel list, accepting an
     * expired channel map, and wraps around at both ends. For example, with [A, B, C], previous of
     * A is C, next of C is A and next of B is C. In a one-channel list, both directions return the
     * channel itself. Returns null when the id isn't in the list.
     */
    private UserChannel getNextPreviousChannel(final String fromThisChannelID, long categoryId, boolean nextChannel) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        Logger.debug("ChannelManager", "getNextPreviousChannelHelper fromThisChannelID " + fromThisChannelID);
        Logger.debug("ChannelManager", "getNextPreviousChannelHelper categoryId " + categoryId);
        Logger.debug("ChannelManager", "getNextPreviousChannelHelper nextChannel " + nextChannel);
        List<UserChannel> chList = getCategoryChannels(categoryId, true, true);
        UserChannel currentChannel = CollectionUtils.find(
                chList,
                new Predicate<UserChannel>() {
                    @Override
                    public boolean apply(UserChannel input) {
                        return matchesChannelId(input);
                    }

                    public boolean matchesChannelId(UserChannel channel) {
                        return channel.getChannelId().equals(fromThisChannelID);
                    }
                }
        );
        if (currentChannel == null) {
            Logger.warn("ChannelManager", "getNextPreviousChannelHelper : Cannot find channel " + fromThisChannelID + " within chList");
            return null;
        } else {
            final int nbChannels = chList.size();
            // The position comes from indexOf on the matched object, so it is the first occurrence
            // in the list.
            int currentIndex = chList.indexOf(currentChannel);
            if (currentIndex == 0 && !nextChannel) {
                return chList.get(nbChannels - 1);
            } else if (currentIndex == nbChannels - 1 && nextChannel) {
                return chList.get(0);
            }

            int channelIndex = nextChannel ? currentIndex + 1 : currentIndex - 1;
            return chList.get(channelIndex);
        }
    }

    /**
     * Picks the first ALL category and the first unlocked channel in it, using the profile's
     * channel order when the profile has a non-empty list for that category. It expects at least
     * one ALL category to exist; with none, get(0) throws IndexOutOfBoundsException.
     */
    private void selectDefaultChannel() throws RestApiException, NoUserLoggedInException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        final List<UserCategoryInfo> userCategories = getUserCategories(false);
        final List<CategoryInfo> allCategories = getCategories();
        final List<CategoryInfo> filteredCategories = filterCategoriesByType(allCategories, ChannelType.ALL);
        final CategoryInfo defaultCategory = filteredCategories.get(0);
        UserCategoryInfo userCategory = findCategoryDetail(userCategories, defaultCategory.getId());

        // The category is set before the channel lookup, so a failure while resolving the channel
        // still leaves the category changed in memory, though not persisted.
        channelState.setCurrentCategory(defaultCategory.getId());

        if (userCategory != null && !userCategory.getChannelIds().isEmpty()) {
            channelState.setCurrentChannel(firstAvailableChannel(userCategory.getChannelIds()));
        } else {
            channelState.setCurrentChannel(firstAvailableChannel(defaultCategory.getChannelIds()));
        }

        // Persisted only once both fields are set.
        channelState.persist(userProfile.getProfileId());
    }

    /**
     * Returns the first id that resolves to a channel that isn't locked by parental control. Ids
     * not in the map are skipped. When every id is missing or locked, the first id is returned
     * anyway. For example, [10 locked, 11 missing, 12 free] gives 12, and all locked gives 10. An
     * empty list throws from get(0).
     */
    private String firstAvailableChannel(List<String> channelIDs) throws RestApiException, NoUserLoggedInException {
        for (String channelId : channelIDs) {
            try {
                UserChannel channel = getChannel(channelId);
                if (!ParentalControl.isContentLocked(channel, channelId)) {
                    return channelId;
                }
            } catch (ChannelNotFoundException e) {
                //ignore + continue
            }
        }

        return channelIDs.get(0);
    }

    /**
     * Linear search by id; a null id or no match gives null.
     */
    private CategoryInfo findCategory(List<CategoryInfo> categories, Long categoryId) {
        if (categoryId != null) {
            for (CategoryInfo category : categories) {
                if (categoryId.equals(category.getId())) {
                    return category;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup over the profile's category data; null means the profile has no data for that
     * category.
     */
    private UserCategoryInfo findCategoryDetail(List<UserCategoryInfo> userCategories, Long categoryId) {
        if (categoryId != null) {
            for (UserCategoryInfo userCategory : userCategories) {
                if (categoryId.equals(userCategory.getId())) {
                    return userCategory;
                }
            }
        }

        return null;
    }

    /**
     * Fetches the server channel list, the profile's channel list and the mosaic channel list,
     * merges them into the channel map, and caches it under the profile id. It is synchronized on
     * this manager, so concurrent fetches run one after the other. The cache lifetime is the
     * smaller max age of the first two responses; the mosaic response doesn't affect it.
     */
    private synchronized Map<String, UserChannel> fetchChannelMap() throws NoUserLoggedInException, RestApiException {
        Map<String, UserChannel> channelMap = new ConcurrentHashMap<>();
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
        String language = LocalizationManager.getInstance().getShortLanguage();
        RequestParams params = new RequestParams();
        int ttl;

        RestResponse<Map<String, ChannelInfo>> response = requestChannelList();
        final Map<String, ChannelInfo> serverChannels = response.getData();
        ttl = Math.min(response.getMaxAge(), Integer.MAX_VALUE);

        // requestUserChannelMap also stores its data in the USER_CHANNEL_LIST cache as a side
        // effect.
        RestResponse<Map<String, UserChannelInfo>> localResponse = requestUserChannelMap();
        final Map<String, UserChannelInfo> localChannels = localResponse.getData();
        ttl = Math.min(localResponse.getMaxAge(), ttl);

        params.put("language", language);
        final ChannelMapCache mosaicRequest = new ChannelMapCache();
        Map<Long, ChannelInfo2> mosaicChannels = OkHttpRestApi.getInstance().<Map<Long, ChannelInfo2>>getAllPages(mosaicRequest, ChannelMapCache.class, buildMosaicChannelsUrl(userProfile), params, true).getData();

        // Mosaic entries without a matching server channel are ignored.
        if (mosaicChannels.keySet().size() != 0) {
            for (ChannelInfo2 channelEPG : mosaicChannels.values()) {
                if (serverChannels != null && serverChannels.containsKey(String.valueOf(channelEPG.getId()))) {
                    final ChannelInfo theChannel = serverChannels.get(String.valueOf(channelEPG.getId()));
                    // highest age rating of this channel and the channels it contains
                    int minAgeRating = 0;
                    ArrayList<String> subChannelIds = channelEPG.getChannelIds();
                    for (String subChannelId : subChannelIds) {
                        if (serverChannels.containsKey(subChannelId)) {
                            // Only sub-channels present in the server list count. For example, a
                            // mosaic channel rated 0 with sub-channels rated 12 and 16 ends up
                            // rated 16.
                            minAgeRating = Math.max(minAgeRating, serverChannels.get(subChannelId).getAgeRating());
                        }
                    }

                    minAgeRating = Math.max(minAgeRating, theChannel.getAgeRating());
                    theChannel.setAgeRating(minAgeRating);
                    // Changes the ChannelInfo objects from the server response directly, before
                    // they are mapped below.
                    theChannel.setEpg(channelEPG);
                }
            }
        }

        // Dispatched on every fetch, before the new map is built and cached.
        EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_LIST_REFRESHED);
        EventBus.getInstance().dispatch(ManagerEvent.CHANNEL_CATEGORIES_REFRESHED);

        // When the server list is null, an empty map is cached and returned.
        if (serverChannels != null) {
            channelMap = MediaResourceProvider.getInstance().mapChannels(serverChannels, localChannels);
        }

        // Cached under the profile id, so another profile on the same device doesn't reuse this
        // map.
        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.CHANNEL_MAP, String.valueOf(userProfile.getProfileId()), channelMap, ttl);
        return channelMap;
    }

    /**
     * Returns the top-played channel ids, cached per profile with the response max age.
     * clearChannelCaches doesn't drop this group, so it is refreshed only when its cache entry is
     * missing.
     */
    private List<String> getTopPlayedChannelIds() throws NoUserLoggedInException, RestApiException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
        List<String> topChannelIds = CacheManagerImpl.getInstance().get(CacheKey.TOP_PLAYED_CHANNELS, String.valueOf(userProfile.getProfileId()), List.class);

        if (topChannelIds == null) {
            RequestParams params = new RequestParams();
            params.put("channel_type", "all");
            params.put("order_type", "top-currently-playing");
            RestResponse<List<String>> response = OkHttpRestApi.getInstance().getList(TopPlayedChannelsRequest.class, buildTopPlayedChannelsUrl(userProfile), params);

            topChannelIds = response.getData();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.TOP_PLAYED_CHANNELS, String.valueOf(userProfile.getProfileId()), topChannelIds, response.getMaxAge());
        }

        return topChannelIds;
    }

    /**
     * Keeps server order; the type is compared by identity, so a null type matches only categories
     * whose type is null.
     */
    private List<CategoryInfo> filterCategoriesByType(List<CategoryInfo> categories, ChannelType type) {
        List<CategoryInfo> filteredList = new ArrayList<CategoryInfo>();
        for (CategoryInfo category : categories) {
            if (type == category.getType()) {
                filteredList.add(category);
            }
        }

        return filteredList;
    }

    /**
     * Appends the configured path template to the middleware address and fills in the region and
     * profile ids. For example, region 3 and profile 42 replace {regionId} with 3 and {userId}
     * with 42.
     */
    private String buildUserChannelsUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.USER_CHANNELS_LIST_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()))
                        .replace("{userId}", String.valueOf(userProfile.getProfileId()));
    }


    /**
     * Same pattern as buildUserChannelsUrl, using the user category list template.
     */
    private String buildUserCategoriesUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.USER_CATEGORIES_LIST_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()))
                        .replace("{userId}", String.valueOf(userProfile.getProfileId()));
    }

    /**
     * Uses the region only, since the server channel list isn't per profile.
     */
    private String buildChannelsUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.CHANNELS_LIST_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()));
    }

    /**
     * Region-only URL, used by fetchChannelMap for the mosaic entries.
     */
    private String buildMosaicChannelsUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.MOSAIC_CHANNELS_LIST_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()));
    }

    /**
     * Region-only URL, which matches caching the category list by region id in getCategories.
     */
    private String buildCategoriesUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.CATEGORIES_LIST_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()));
    }

    /**
     * Region-only URL; the per-profile difference lies only in the cache key used by
     * getTopPlayedChannelIds.
     */
    private String buildTopPlayedChannelsUrl(UserProfile userProfile) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.TOP_PLAYED_CHANNELS_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()));
    }

    /**
     * Fills in the category id as well, so deleteCategory writes to that category's own list.
     */
    private String buildSaveUserChannelUrl(UserProfile userProfile, UserChannelCategory category) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.SAVE_USER_CHANNEL_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()))
                        .replace("{userId}", String.valueOf(userProfile.getProfileId()))
                        .replace("{channelCategoryId}", "" + category.getId());
    }

    /**
     * The entry point for the merged channel map. It returns the cached map for the profile,
     * expired or not depending on allowExpired, and falls back to a full fetchChannelMap when
     * nothing is returned.
     */
    private Map<String, UserChannel> loadChannelMap(boolean allowExpired) throws RestApiException, NoUserLoggedInException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        Map<String, UserChannel> channelMap = CacheManagerImpl.getInstance().getAllowExpired(CacheKey.CHANNEL_MAP, String.valueOf(userProfile.getProfileId()), Map.class, allowExpired);
        Logger.debug("ChannelManager", "getChannelMap: forceCache: " + allowExpired);

        if (channelMap == null) {
            channelMap = fetchChannelMap();
        }

        return channelMap;
    }

    /**
     * Maintains its own CHANNEL_LIST cache; fetchChannelMap requests the same list but never
     * writes this cache, so the two are filled independently.
     */
    private Map<String, ChannelInfo> getServerChannelMap() throws NoUserLoggedInException, RestApiException {
        Logger.debug("ChannelManager", "Calling get channels");

        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        final Map<String, ChannelInfo> cached = CacheManagerImpl.getInstance().get(CacheKey.CHANNEL_LIST, String.valueOf(userProfile.getProfileId()), Map.class);

        if (cached != null) {
            return cached;
        } else {
            RestResponse<Map<String, ChannelInfo>> response = requestChannelList();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.CHANNEL_LIST, String.valueOf(userProfile.getProfileId()), response.getData(), response.getMaxAge());
            return response.getData();
        }
    }

    /**
     * Requests every channel type in the user's short language, 500 per page, through getAllPages.
     */
    private RestResponse<Map<String, ChannelInfo>> requestChannelList() throws NoUserLoggedInException, RestApiException {
        final RequestParams params = new RequestParams();
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException

        params.put("page_size", "500");
        params.put("channel_type", "all");
        params.put("language", LocalizationManager.getInstance().getShortLanguage());

        final ChannelInfoRequest channelInfoRequest = new ChannelInfoRequest();
        return OkHttpRestApi.getInstance().getAllPages(channelInfoRequest, ChannelInfoRequest.class, buildChannelsUrl(userProfile), params, true);
    }

    /**
     * On a cache miss, requestUserChannelMap both fetches and caches the list.
     */
    private Map<String, UserChannelInfo> getUserChannelMap() throws NoUserLoggedInException, RestApiException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        final Map<String, UserChannelInfo> cached = CacheManagerImpl.getInstance().get(CacheKey.USER_CHANNEL_LIST, String.valueOf(userProfile.getProfileId()), Map.class);

        if (cached != null) {
            return cached;
        } else {
            return requestUserChannelMap().getData();
        }
    }

    /**
     * Called both from here and from fetchChannelMap; each call refreshes the USER_CHANNEL_LIST
     * cache with the response max age.
     */
    private RestResponse<Map<String, UserChannelInfo>> requestUserChannelMap() throws NoUserLoggedInException, RestApiException {
        final RequestParams params = new RequestParams();
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException

        params.put("language", LocalizationManager.getInstance().getShortLanguage());
        params.put("page_size", 500);

        final RestResponse<Map<String, UserChannelInfo>> response = OkHttpRestApi.getInstance().getAllPages(new UserChannelListRequest(), UserChannelListRequest.class, buildUserChannelsUrl(userProfile), params, true);
        CacheManagerImpl.getInstance().putWithExpiry(CacheKey.USER_CHANNEL_LIST, String.valueOf(userProfile.getProfileId()), response.getData(), response.getMaxAge());
        return response;
    }

    /**
     * bypassExpiry is passed as the allowExpired flag, so true reuses an expired cached list
     * instead of refetching it.
     */
    private List<UserCategoryInfo> getUserCategories(boolean bypassExpiry) throws RestApiException, NoUserLoggedInException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        final List<UserCategoryInfo> cached = CacheManagerImpl.getInstance().getAllowExpired(CacheKey.USER_CATEGORIES_LIST, String.valueOf(userProfile.getProfileId()), List.class, bypassExpiry);

        if (cached != null) {
            Logger.debug("ChannelManager", "getUserCategories: CACHE HIT");
            return cached;
        } else {
            return requestUserCategories();
        }
    }

    /**
     * Stored with put rather than putWithExpiry, so no max age from the response is attached to
     * this entry.
     */
    private List<UserCategoryInfo> requestUserCategories() throws NoUserLoggedInException, RestApiException {
        final RequestParams params = new RequestParams();
        params.put("language", LocalizationManager.getInstance().getShortLanguage());

        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        RestResponse<List<UserCategoryInfo>> response = OkHttpRestApi.getInstance().getList(ChannelListCache.class, buildUserCategoriesUrl(userProfile), params);

        CacheManagerImpl.getInstance().put(CacheKey.USER_CATEGORIES_LIST, String.valueOf(userProfile.getProfileId()), response.getData());
        return response.getData();
    }

    /**
     * Keyed by region id, not profile id, so profiles in the same region share one cached category
     * list.
     */
    private List<CategoryInfo> getCategories() throws RestApiException, NoUserLoggedInException {
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException
        final List<CategoryInfo> cached = CacheManagerImpl.getInstance().get(CacheKey.CATEGORIES_LIST, String.valueOf(userProfile.getRegionId()), List.class);

        if (cached != null) {
            Log.d("ChannelManager", "getCategories: CACHE HIT");
            return cached;
        } else {
            RestResponse<List<CategoryInfo>> response = requestCategories();

            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.CATEGORIES_LIST, String.valueOf(userProfile.getRegionId()), response.getData(), response.getMaxAge());

            Log.d("ChannelManager", "getCategories: NETWORK HIT");

            return response.getData();
        }
    }

    /**
     * Only fetches the list; caching is left to getCategories.
     */
    private RestResponse<List<CategoryInfo>> requestCategories() throws NoUserLoggedInException, RestApiException {
        final RequestParams params = new RequestParams();
        params.put("language", LocalizationManager.getInstance().getShortLanguage());

        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException

        return OkHttpRestApi.getInstance().getList(CategoryListRequest.class, buildCategoriesUrl(userProfile), params);
    }


    /**
     * Fills the region, profile and channel into the channel change template used by
     * updateChannel's PUT.
     */
    private String buildChannelChangeUrl(UserProfile userProfile, String channelUid) {
        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configuration.get("local.USER_CHANNEL_CHANGE_URL", String.class))
                        .replace("{regionId}", String.valueOf(userProfile.getRegionId()))
                        .replace("{userId}", String.valueOf(userProfile.getProfileId()))
                        .replace("{channelId}", channelUid);
    }


    /**
     * Sends the category's current channel ids as one comma-joined list to its save URL, for
     * example [4, 9, 15] as "4,9,15". Categories that are neither reorderable nor resizable are
     * rejected with IllegalArgumentException before any request. An unknown id throws
     * CategoryNotFoundException from getCategory. This method evicts no cache itself.
     */
    @Override
    public void deleteCategory(long categoryId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        final UserChannelCategory category = getCategory(categoryId);
        final UserProfile userProfile = UserManager.getInstance().getLoggedInUser(); // NoUserLoggedInException

        if (!category.isReorderable() && !category.isResizable()) {
            throw new IllegalArgumentException("Category must be Reorderable or Resizable");
        }

        final RequestParams params = new RequestParams();
        params.put("list", StringUtils.join(category.getChannelIds(), ","));
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        OkHttpRestApi.getInstance().post2(buildSaveUserChannelUrl(userProfile, category), params);
    }
}
