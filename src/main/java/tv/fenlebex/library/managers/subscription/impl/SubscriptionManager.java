/*
 * Exposes the logged-in user's subscription data by joining two middleware lists by id: the
 * region's subscription catalog (Subscription2 entries) and the profile's active subscriptions
 * (Subscription entries). Both lists are fetched over REST and cached with the max age the server
 * returns. Most query methods read both lists and then filter by subscription type or private
 * flag. The two write methods send a PUT or POST, drop the active-subscription cache group and
 * broadcast ACTIVE_SUBSCRIPTION_CHANGED, so the next read fetches fresh data. The same cache group
 * is also dropped when the event bus reports an ACTIVE_SUBSCRIPTIONS resource change.
 */
package tv.fenlebex.library.managers.subscription.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.store.manager.cache.SubscriptionListCache;
import tv.fenlebex.library.managers.store.impl.response.SubscriptionListResponse;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.PurchaseInfo;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.subscription.api.SubscriptionNotFoundException;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Process-wide singleton that also listens on the event bus, so the active-subscription cache it
 * fills can be dropped from elsewhere.
 */
public class SubscriptionManager implements EventListener, tv.fenlebex.library.managers.subscription.api.SubscriptionManager {

    private final static String TAG = SubscriptionManager.class.getSimpleName();
    /**
     * Set lazily by getInstance; the constructor is private, so this is the only instance and the
     * only object registered with the event bus.
     */
    private static tv.fenlebex.library.managers.subscription.api.SubscriptionManager instance;

    /**
     * Synchronized so two threads calling this at the same time cannot both see null and create
     * two instances, which would register two listeners.
     */
    public static synchronized tv.fenlebex.library.managers.subscription.api.SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }

        return instance;
    }

    /**
     * Registers only for RESOURCE_CHANGED; other events never reach onEventReceived.
     */
    private SubscriptionManager() {
        EventBus.getInstance().register(this, new ManagerEvent[]{ManagerEvent.RESOURCE_CHANGED});
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event data) {
        switch (event) {
            case RESOURCE_CHANGED:
                // A null resource type, or any type other than ACTIVE_SUBSCRIPTIONS, leaves the
                // cache untouched.
                ResourceType resourceType = ResourceChangedEvent.resourceFrom(event, data);
                if (resourceType != null) {
                    if (resourceType == ResourceType.ACTIVE_SUBSCRIPTIONS) {
                        Logger.warn(TAG, "received RESOURCE_CHANGED event, trying to clear active subscription cache");
                        clearActiveSubscriptionCache();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the whole group rather than one key, so cached lists for every profile id are
     * discarded, not just the current user's.
     */
    private void clearActiveSubscriptionCache() {
        CacheManagerImpl.getInstance().removeGroup(CacheKey.ACTIVE_SUBSCRIPTIONS);
    }

    @Override
    public synchronized boolean canSubscribe(Subscription2 subscription, SubscriptionOption option) throws NoUserLoggedInException, RestApiException {
        RequestParams params = new RequestParams();
        params.put("status", option.toString().toLowerCase());
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());

        UserProfile user = UserManager.getInstance().getLoggedInUser();
        String middlewareUrl = getActiveSubscriptionUrl(user);
        // The path needs the active-subscription id, not the catalog id, so it is looked up in the
        // cached active list first.
        middlewareUrl = middlewareUrl.replace("{activeSubscriptionId}", findActiveSubscriptionId(subscription.getId()));
        OkHttpRestApi.getInstance().put2(middlewareUrl, params);
        // The cache is cleared before the event is dispatched so that listeners re-reading the
        // list on ACTIVE_SUBSCRIPTION_CHANGED fetch it from the server instead of getting the old
        // cached copy.
        clearActiveSubscriptionCache();
        EventBus.getInstance().dispatch(ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED);
        return true;
    }

    @Override
    public boolean isSubscribed(Subscription2 subscription) throws NoUserLoggedInException, RestApiException {
        RequestParams params = new RequestParams();
        params.put("subscription_id", subscription.getId());
        params.put("offer_version", subscription.getPurchaseInfo().getOfferVersion());
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        UserProfile user = UserManager.getInstance().getLoggedInUser();
        String middlewareUrl = getActiveSubscriptionsUrl(user);
        OkHttpRestApi.getInstance().post2(middlewareUrl, params);
        clearActiveSubscriptionCache();
        EventBus.getInstance().dispatch(ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED);
        return true;
    }

    /**
     * Scans the active list for an exact id match and returns the first match's
     * active-subscription id. With no match it returns an empty string instead of throwing, so the
     * caller still sends its request.
     */
    private String findActiveSubscriptionId(String subscriptionId) throws NoUserLoggedInException, RestApiException {
        for (Subscription info : getSubscriptionInfoList()) {
            if (info.getId().equals(subscriptionId)) {
                return info.getActiveSubscriptionId();
            }
        }
        return "";
    }

    @Override
    public synchronized List<Subscription> getSubscriptionInfoList() throws NoUserLoggedInException, RestApiException {
        UserProfile user = UserManager.getInstance().getLoggedInUser();
        String cacheKey = Long.toString(user.getProfileId());
        // The cache returns a raw List, so the element type here is assumed, not checked.
        List<Subscription> cache = CacheManagerImpl.getInstance().get(CacheKey.ACTIVE_SUBSCRIPTIONS, cacheKey, List.class);
        if (cache == null) {
            String middlewareUrl = getActiveSubscriptionsUrl(user);
            tv.fenlebex.library.managers.rest.api.RestResponse<List<Subscription>> response =
                    OkHttpRestApi.getInstance().getList(SubscriptionListResponse.class, middlewareUrl, null);

            cache = response.getData();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.ACTIVE_SUBSCRIPTIONS, cacheKey, cache, response.getMaxAge());
        }
        return cache;
    }

    @Override
    public synchronized ImmutableTriple<Subscription2, Subscription, Boolean> getSubscriptionStatus(String purchasableId)
            throws NoUserLoggedInException, RestApiException, SubscriptionNotFoundException {
        // Throws SubscriptionNotFoundException if the id is not in the catalog, before the active
        // list is checked at all.
        Subscription2 vodBasic = getSubscriptionById(purchasableId);
        // Returns a triple of the catalog entry, the first active entry with the same exact id or
        // null, and whether such an active entry was found.
        Boolean activeStatus = false;
        Subscription subscription = null;

        for (Subscription info : getSubscriptionInfoList()) {
            if (info.getId().equals(purchasableId)) {
                activeStatus = true;
                subscription = info;
                break;
            }
        }

        return new ImmutableTriple<>(vodBasic, subscription, activeStatus);
    }

    @Override
    public Subscription getSubscriptionInfo(String purchasableId) throws NoUserLoggedInException, RestApiException {
        for (Subscription info : getSubscriptionInfoList()) {
            if (info.getId().equals(purchasableId)) {
                return info;
            }
        }

        return null;
    }

    @Override
    public List<Subscription2> getSubscriptionList() throws NoUserLoggedInException, RestApiException {
        UserProfile user = UserManager.getInstance().getLoggedInUser();
        String cacheKey = Long.toString(user.getRegionId());
        List<Subscription2> listCache = CacheManagerImpl.getInstance().get(CacheKey.SUBSCRIPTION_LIST, cacheKey, List.class);

        if (listCache == null) {
            String middlewareUrl = getSubscriptionsUrl(user);
            tv.fenlebex.library.managers.rest.api.RestResponse<List<Subscription2>> response =
                    OkHttpRestApi.getInstance().getAllPages(new SubscriptionListCache(), SubscriptionListCache.class, middlewareUrl, null, true);

            listCache = response.getData();
            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.SUBSCRIPTION_LIST, cacheKey, listCache, response.getMaxAge());
        }

        return listCache;
    }

    @Override
    public List<Subscription2> getAllSubscriptions() throws RestApiException, NoUserLoggedInException {
        List<Subscription2> all = new ArrayList<>();

        for (Subscription2 subscription2 : getSubscriptionList()) {
            if (subscription2.getType() == SubscriptionType.BASIC) {
                all.add(subscription2);
            }
        }

        return all;
    }

    @Override
    public Subscription2 getCurrentSubscription() throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException {
        for (Subscription2 basic : getAllSubscriptions()) {
            for (Subscription subscription : getSubscriptionInfoList()) {
                if (basic.getId().equals(subscription.getId())) {
                    return basic;
                }
            }
        }

        throw new SubscriptionNotFoundException("No active basic subscription");
    }

    @Override
    public List<Subscription2> getPurchasedSubscriptions() throws RestApiException, NoUserLoggedInException {
        List<Subscription2> list = new ArrayList<>();
        for (Subscription2 subscription : getSubscriptionList()) {
            if (subscription.getType() == SubscriptionType.EXTRA) {
                list.add(subscription);
            }
        }
        return list;
    }

    @Override
    public List<Subscription2> getAvailableSubscriptions() throws RestApiException, NoUserLoggedInException {
        List<Subscription2> availableSubscription = new ArrayList<>();
        List<Subscription2> mySubscriptions = getPurchasedSubscriptions();
        List<Subscription> activeSubscriptions = getSubscriptionInfoList();
        for (Subscription2 subscription : mySubscriptions) {
            for (Subscription activeSubscription : activeSubscriptions) {
                if (subscription.getId().equals(activeSubscription.getId())) {
                    availableSubscription.add(subscription);
                }
            }
        }
        return availableSubscription;
    }

    @Override
    public List<Subscription2> getExtraSubscriptions() throws RestApiException, NoUserLoggedInException {
        List<Subscription2> availableSubscription = new ArrayList<>();
        List<Subscription2> subscriptions = getSubscriptionList();
        List<Subscription> activesubscriptions = getSubscriptionInfoList();
        for (Subscription2 subscription : subscriptions) {
            for (Subscription activeSubscription : activesubscriptions) {
                if (subscription.getId().equals(activeSubscription.getId()) &&
                        subscription.isPrivate()) {
                    availableSubscription.add(subscription);
                }
            }
        }
        return availableSubscription;
    }

    @Override
    public Subscription2 getSubscriptionById(String id) throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException {
        List<Subscription2> allSubscriptions = getSubscriptionList();
        if (allSubscriptions != null) {
            for (Subscription2 subscription : allSubscriptions) {
                if (subscription.getId().equalsIgnoreCase(id)) {
                    return subscription;
                }
            }
        }
        throw new SubscriptionNotFoundException("Subscription with id " + id + " not found");
    }

    @Override
    public List<Subscription2> getSubscriptionsForProduct(AvailableProduct product)
            throws NoUserLoggedInException, RuntimeException, RestApiException {
        Vector<String> alreadyAdded = new Vector<>();
        List<Subscription2> subscriptions2 = new ArrayList<>();

        for (PurchaseInfo purchaseInfo : product.getPurchaseInfo()) {

            if (!alreadyAdded.contains(purchaseInfo.getSubscriptionId())) {
                try {
                    Subscription2 subscription2 = getSubscriptionById(purchaseInfo.getSubscriptionId());

                    // Private subscriptions are not recorded in alreadyAdded, so a repeated
                    // private id is looked up again each time it appears.
                    if (!subscription2.isPrivate()) {
                        alreadyAdded.add(subscription2.getId());
                        subscriptions2.add(subscription2);
                    }
                } catch (SubscriptionNotFoundException e) {
                    Logger.warn(TAG, e.getMessage());
                }
            }
        }
        return subscriptions2;
    }

    @Override
    public List<Subscription2> getSubscriptionsForMedia(String mediaId, MediaType2 mediaType, boolean ignorePurchased)
            throws NoUserLoggedInException, RuntimeException, RestApiException, ProductNotFoundException,
            ContentNotFoundException {
        String channelId = "0";
        ProductType bundleType = null;

        switch (mediaType) {
            case MOVIE:
                channelId = mediaId;
                bundleType = ProductType.ON_DEMAND;

                break;
            case CHANNEL:
                channelId = mediaId;
                bundleType = ProductType.LIVE;

                break;
            case PROGRAM:
                try {
                    channelId = tv.fenlebex.library.managers.content.impl.EpgManagerImpl.getInstance().getProgram(mediaId).getChannelId();
                    bundleType = ProductType.LIVE;
                } catch (ProgramNotFoundException error) {
                    Logger.error(TAG, error);
                    channelId = "0";
                }

                break;
            case RECORDING:
                try {
                    channelId = ContentManager.getInstance().getRecordingById(mediaId).getChannelId();
                    bundleType = ProductType.LIVE;
                } catch (RecordingNotFoundException error) {
                    Logger.error(TAG, error);
                    channelId = "0";
                }

                break;
            default:
                break;
        }

        return getSubscriptionsForBundle(channelId, bundleType, ignorePurchased);
    }

    @Override
    public synchronized List<Subscription2> getSubscriptionsForBundle(String channelId, ProductType bundleType, boolean ignorePurchased)
            throws NoUserLoggedInException, RuntimeException, RestApiException, ProductNotFoundException,
            ContentNotFoundException {
        List<Subscription> activeSubscriptions = SubscriptionManager.getInstance().getSubscriptionInfoList();
        Vector<String> alreadyAdded = new Vector<>();
        List<Product> products
                = StoreManager.getInstance().getProducts(channelId, bundleType);
        List<Subscription2> subscriptions2 = new ArrayList<>();
        for (Product product : products) {
            if (product instanceof AvailableProduct) {
                for (PurchaseInfo purchaseInfo : ((AvailableProduct) product).getPurchaseInfo()) {
                    if (ignorePurchased) {
                        // the comparison result is not used
                        for (Subscription subscriptionInfo : activeSubscriptions) {
                            purchaseInfo.getSubscriptionId().equalsIgnoreCase(subscriptionInfo.getId());
                        }
                    }

                    // skips subscriptions already added and private ones
                    if (!alreadyAdded.contains(purchaseInfo.getSubscriptionId())) {
                        try {
                            // getInstance() returns this same object, so the nested synchronized
                            // calls re-enter the lock this method already holds.
                            Subscription2 subscription2 = getInstance().getSubscriptionById(purchaseInfo.getSubscriptionId());

                            if (!subscription2.isPrivate()) {
                                alreadyAdded.add(subscription2.getId());
                                subscriptions2.add(subscription2);
                            }
                        } catch (SubscriptionNotFoundException e) {
                            // A purchase option whose subscription is not in the catalog is logged
                            // and skipped, so one missing entry does not fail the whole list.
                            Logger.error(TAG, "Subscription with id: " + purchaseInfo.getSubscriptionId() + " not found.");
                        }
                    }
                }
            } else {
                if (!ignorePurchased) {
                    for (Subscription subscriptionInfo : activeSubscriptions) {
                        if (!alreadyAdded.contains(subscriptionInfo.getId())) {
                            try {
                                Subscription2 check = getInstance().getSubscriptionById(subscriptionInfo.getId());
                                alreadyAdded.add(check.getId());
                                subscriptions2.add(check);
                            } catch (SubscriptionNotFoundException e) {
                                Logger.error(TAG, "Subscription with id: " + subscriptionInfo.getId() + " not found.");
                            }
                        }
                    }
                }
            }
        }
        return subscriptions2;
    }

    private String getActiveSubscriptionUrl(UserProfile user) {
        return buildUrl(user, "local.ACTIVE_SUBSCRIPTION_URL");
    }

    private String getActiveSubscriptionsUrl(UserProfile user) {
        return buildUrl(user, "local.ACTIVE_SUBSCRIPTIONS_URL");
    }

    private String getSubscriptionsUrl(UserProfile user) {
        return buildUrl(user, "local.SUBSCRIPTIONS_URL");
    }

    /**
     * Concatenates the configured middleware base address with the path stored under urlKey.
     * String.replace substitutes every occurrence, so for region 3 and profile 42, each
     * "{regionId}" becomes "3" and each "{userId}" becomes "42". Any other placeholder, such as
     * "{activeSubscriptionId}", is left for the caller to fill in.
     */
    private String buildUrl(UserProfile user, String urlKey) {
        ConfigurationApi configManager = ConfigurationManagerImpl.getInstance();
        String baseUrl = configManager.get("local.MIDDLEWARE_ADDRESS", String.class);
        String uri = configManager.get(urlKey, String.class);
        return (baseUrl + uri)
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));
    }
}
