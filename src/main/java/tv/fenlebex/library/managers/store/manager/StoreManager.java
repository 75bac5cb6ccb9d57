/*
 * Serves store data for the logged-in user: available and purchased products, content info and
 * content media. The data comes from REST calls to URLs built from configuration and is kept in
 * CacheManagerImpl groups keyed by profile, region or content id. Available products are indexed
 * under "contentId_type" keys, and each one gets a ProductState derived from the user's
 * subscriptions. Purchased products are held in an in-memory map under the same key format, so
 * lookups can return an unexpired purchase ahead of any offer. The singleton listens on the
 * EventBus and drops cache groups when subscriptions, purchases, favourites or the language
 * change. Purchases are sent as a PUT that updates both purchase caches and then dispatches
 * PRODUCT_PURCHASED.
 */
package tv.fenlebex.library.managers.store.manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ProductPurchasedEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.ProductUnavailableException;
import tv.fenlebex.library.managers.store.api.PurchaseException;
import tv.fenlebex.library.managers.store.api.StoreService;
import tv.fenlebex.library.managers.store.api.SystemCategory;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductItem;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchaseInfo;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.manager.cache.ContentInfoRequest;
import tv.fenlebex.library.managers.store.manager.cache.ContentMediaRequest;
import tv.fenlebex.library.managers.store.manager.cache.ProductCache;
import tv.fenlebex.library.managers.store.manager.cache.ProductListCache;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;

/**
 * Implements both the event listener used by the EventBus and the StoreService that callers reach
 * through getInstance.
 */
public class StoreManager implements EventListener, StoreService {

	private static final String logTag = StoreManager.class.getSimpleName();
	/**
	 * Ids of the system categories.
	 */
	private static final List<String> favoriteSectionIds = new ArrayList<String>();
	/**
	 * Created lazily by getInstance and never replaced, so every caller shares one set of caches
	 * and one event registration.
	 */
	private static StoreService      instance         = null;
	/**
	 * When false, getPurchaseCache rebuilds purchasedProductsByKey on its next call. Event
	 * handling, clearCaches and a cache miss in getPurchasedProducts set it to false; only a
	 * finished rebuild sets it to true.
	 */
	private        boolean           purchasedCacheValid;
	/**
	 * Sent as page_size only by getContentInfos; the product and purchase requests ask for 10000
	 * per page instead.
	 */
	private final  int               pageSize         = 15;
	/**
	 * Upper bound on ids per content media request in fetchMediaInBatches; 320 ids become batches
	 * of 150, 150 and 20.
	 */
	private final  short             maxBatchSize     = 150;
	/**
	 * Maps a "contentId_type" key to the user's purchased products for that content. It is null
	 * until getPurchaseCache first builds it, and cachePurchase adds to it afterwards.
	 */
	private                           ConcurrentHashMap<String, Set<PurchasedProduct>> purchasedProductsByKey;

	static {
		// Filled once when the class loads, in this fixed order of six system category ids.
		favoriteSectionIds.add(SystemCategory.MOVIE_SYSTEM_RECOMMENDATIONS.getId());
		favoriteSectionIds.add(SystemCategory.FAVORITES.getId());
		favoriteSectionIds.add(SystemCategory.MY_VODS.getId());
		favoriteSectionIds.add(SystemCategory.TOP_RATED.getId());
		favoriteSectionIds.add(SystemCategory.MOST_WATCHED.getId());
		favoriteSectionIds.add(SystemCategory.MOST_PURCHASED.getId());
	}

	/**
	 * Registers for six events, but onEventReceived acts only on RESOURCE_CHANGED,
	 * USER_LANGUAGE_CHANGED and ACTIVE_SUBSCRIPTION_CHANGED. The three application lifecycle
	 * events arrive there and match no branch.
	 */
	private StoreManager() {
		EventBus.getInstance().register(this,
						new ManagerEvent[]{
						ManagerEvent.RESOURCE_CHANGED,
						ManagerEvent.APPLICATION_PAUSED,
						ManagerEvent.APPLICATION_RESUMED,
						ManagerEvent.APPLICATION_STARTED,
						ManagerEvent.USER_LANGUAGE_CHANGED,
						ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED}
		);
	}

	/**
	 * Synchronized so that two first calls at once still create only one instance and register on
	 * the EventBus only once.
	 */
	public static synchronized StoreService getInstance() {
		if (instance == null) {
			Logger.info(logTag, "I am not initialized. Initializing now...");
			instance = new StoreManager();
		}
		return instance;
	}

	@Override
	public void onEventReceived(ManagerEvent event, Event data) {
		if (event == ManagerEvent.RESOURCE_CHANGED) {

			// A null resource type clears nothing, and resource types not named below are also
			// ignored.
			ResourceType resourceType = ResourceChangedEvent.resourceFrom(event, data);
			if (resourceType != null) {
				if (resourceType == ResourceType.ACTIVE_SUBSCRIPTIONS) {
					// empty all dependent caches
					Logger.warn(logTag, "received RESOURCE_CHANGED event, trying to my subscription cache");
					// Subscriptions decide every available product's state, so all product groups
					// and the in-memory purchase map are dropped, not only the purchase data.
					clearCaches();
				} else if (resourceType == ResourceType.PURCHASED_PRODUCTS) {
					Logger.warn(logTag, "received RESOURCE_CHANGED event, trying to clear purchased products cache");
					// Only purchase data is invalidated here: the cache group and, through the
					// flag, the in-memory map. Indexed available products stay cached.
					CacheManagerImpl.getInstance().removeGroup(CacheKey.PURCHASED_PRODUCTS);
					purchasedCacheValid = false;
				} else if ((resourceType == ResourceType.FAVOURITE_MOVIES) || (resourceType == ResourceType.FAVOURITE_PRODUCTS)) {
					Logger.warn(logTag, "received RESOURCE_CHANGED event, trying to clear favorite products cache");
					// Only the favourites group is dropped, and the product caches are left alone.
					CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_FAVORITE_PRODUCTS);
				}
			}
		} else if (event == ManagerEvent.USER_LANGUAGE_CHANGED) {
			// The next read refetches categories and all three available-product groups. The
			// available-product requests send the current short language, so the refetched data
			// follows the new language.
			CacheManagerImpl.getInstance().removeGroup(CacheKey.STORE_CATEGORIES);
			CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_STORE_CATEGORY_LIST);
			CacheManagerImpl.getInstance().removeGroup(CacheKey.AVAILABLE_VOD_PRODUCTS);
			CacheManagerImpl.getInstance().removeGroup(CacheKey.AVAILABLE_LIVE_PRODUCTS);
			CacheManagerImpl.getInstance().removeGroup(CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS);
		} else if (event == ManagerEvent.ACTIVE_SUBSCRIPTION_CHANGED) {
			Logger.warn(logTag, "received ACTIVE_SUBSCRIPTION_CHANGED event, trying to clear my subscription cache");
			// Handled the same way as a RESOURCE_CHANGED event for ACTIVE_SUBSCRIPTIONS.
			clearCaches();
		}
	}

	/**
	 * Fetches all pages of most-watched content infos, 15 per page, scoped to the user's private
	 * subscriptions when there are any. It keeps only contents rated below 18. Nothing is cached
	 * here, so each call makes a request.
	 */
	@Override
	public List<ContentInfo> getContentInfos() throws NoUserLoggedInException, RestApiException {
		UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
		// Returns an empty string when the user has no private subscription, and then the
		// subscription_id_list parameter is left out.
		String currentSubscriptions = getSubscriptionIdList();
		String url = getContentInfoStatisticsUrl(userProfile);
		RequestParams params = new RequestParams();
		params.put("order_type", "most-watched");
		params.put("page_size", pageSize);

		if (!currentSubscriptions.isEmpty()) {
			params.put("subscription_id_list", currentSubscriptions);
		}

		RestResponse<ArrayList<ContentInfo>> response = OkHttpRestApi.getInstance().getAllPages(new ContentInfoRequest(), ContentInfoRequest.class,
						url, params, false);
		// keep only contents with age rating below 18
		List<ContentInfo> allowedContents = CollectionUtils.filter(response.getData(), new Predicate<ContentInfo>() {

			// Strict comparison, so a rating of 17 is kept and a rating of 18 is dropped.
			public boolean apply(ContentInfo content) {
				return content.getAgeRating() < 18;
			}
		});
		return allowedContents;
	}

	/**
	 * Picks the cache group that holds the per-profile content index for a product type. Any other
	 * type yields null, which loadProductsByContent passes straight to the cache calls.
	 */
	private CacheKey cacheKeyFor(ProductType productType) {
		switch (productType) {
			case ON_DEMAND:
				return CacheKey.AVAILABLE_VOD_PRODUCTS;
			case PAY_PER_VIEW:
				return CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS;
			case LIVE:
				return CacheKey.AVAILABLE_LIVE_PRODUCTS;
			default:
				return null;
		}
	}

	/**
	 * Returns the per-profile index from content key to available products, building it on a cache
	 * miss. ON_DEMAND products come through getVodProducts, which applies the subscription and
	 * media filters. Other types are fetched directly. Building the index also sets each product's
	 * state, so the cached index carries states valid for the subscriptions at build time.
	 */
	private Map<String, Set<AvailableProduct>> loadProductsByContent(UserProfile profile, ProductType productType)
					throws RestApiException, NoUserLoggedInException {
		String profileId = Long.toString(profile.getProfileId());
		CacheKey cacheKey = cacheKeyFor(productType);
		// Stored under the bare profile id inside the type's group; for ON_DEMAND this sits in the
		// same group as getVodProducts' list entry, which uses a longer key.
		Map<String, Set<AvailableProduct>> productsByContent = CacheManagerImpl.getInstance().get(cacheKey, profileId, Map.class);
		if (productsByContent == null) {
			List<AvailableProduct> products;
			int ttlSeconds;

			if (productType.equals(ProductType.ON_DEMAND)) {
				products = filterByMedia(getVodProducts(productType));
				// The key matches the one getVodProducts writes, so the index expires together
				// with the list it was built from. For profile 42 the list lives under
				// "42_ON_DEMAND" and this index under "42".
				ttlSeconds = CacheManagerImpl.getInstance().getRemainingTtl(CacheKey.AVAILABLE_VOD_PRODUCTS,
								Long.toString(profile.getProfileId()) + "_" + productType.name());
			} else {
				RestResponse<List<AvailableProduct>> productsResponse = fetchAvailableProducts(profile, productType);
				products = productsResponse.getData();
				// For non-VOD types the index lives as long as the response's max age.
				ttlSeconds = productsResponse.getMaxAge();
			}

			// Must run before the put, because it sets the state on every product it indexes.
			productsByContent = indexProductsByContent(products);
			CacheManagerImpl.getInstance().putWithExpiry(cacheKey, profileId, productsByContent, ttlSeconds);
		}
		return productsByContent;
	}

	/**
	 * Requests every available product of one purchase item type for the user's region. It uses a
	 * single large page with details and the current language, and is not restricted to a
	 * subscription.
	 */
	private RestResponse<List<AvailableProduct>> fetchAvailableProducts(UserProfile profile,
																																			ProductType productType)
					throws RestApiException {
		RequestParams params = new RequestParams();
		params.put("page_size", "10000"); // no paging, so get as much as possible
		params.put("include_details", "true");
		params.put("language", LocalizationManager.getInstance().getShortLanguage());
		params.put("purchase_item_type", productType.toParamString());

		// Uses the available-products path with its subscription segment removed, so the request
		// is made across subscriptions.
		String baseUrl = getAvailableProductsBaseUrl(profile);
		return OkHttpRestApi.getInstance().getAllPages(new ProductCache(), ProductCache.class, baseUrl, params, true);
	}

	/**
	 * Builds a map from each product item's content key to the products that contain it. A bundle
	 * with several items appears under each item's key, and a HashSet keeps one copy of a product
	 * per key. As a side effect, each indexed product gets its ProductState set.
	 */
	private Map<String, Set<AvailableProduct>> indexProductsByContent(List<AvailableProduct> products) throws RestApiException,
					NoUserLoggedInException {

		Map<String, Set<AvailableProduct>> productsByContent = new HashMap<String, Set<AvailableProduct>>();

		// Fetched once and reused for every product in the loop.
		List<Subscription> loggedInUserSubscriptions = SubscriptionManager.getInstance().getSubscriptionInfoList();

		for (final AvailableProduct ap : products) {
			// Products without a purchase period are skipped entirely and never appear in the
			// index.
			if (ap.getPurchasePeriod() != null) {
				// What filterPurchaseInfo keeps decides the branch below: any remaining purchase
				// info means the user's own subscriptions offer the product.
				ArrayList<PurchaseInfo> filteredPurchaseList =
								ap.filterPurchaseInfo(loggedInUserSubscriptions);

				ProductState productState;
				// FREE if any filtered purchase info has a price item worth 0; the loop stops at
				// the first one. Otherwise PAYABLE only when the purchase period is
				// active. With no filtered info, IN_OTHER_SUBSCRIPTION if some subscription
				// offers the product, else UNAVAILABLE.
				if (filteredPurchaseList.size() > 0) {
					boolean isFree = false;
					// Example: purchase infos priced [5, 3] and then [0] give FREE after the
					// second pass. Infos priced only [5] give PAYABLE if the purchase period is
					// active and UNAVAILABLE if it is not.
					for (int i = 0; i < filteredPurchaseList.size() && !isFree; i++) {
						isFree = CollectionUtils.exists(filteredPurchaseList.get(i).getPriceList(), new Predicate<PriceItem>() {
							public boolean apply(PriceItem item) {
								// Price items with no price never count as free; the amount must
								// be exactly 0.
								return item.getPrice() != null && item.getPrice().getAmount() == 0;
							}
						});
					}
					productState = isFree ? ProductState.FREE :
									(ap.getPurchasePeriod().isActive() ? ProductState.PAYABLE : ProductState.UNAVAILABLE);
				} else {
					// Another subscription offering the product makes it IN_OTHER_SUBSCRIPTION,
					// which purchaseProduct still accepts for ON_DEMAND products.
					productState = SubscriptionManager.getInstance().getSubscriptionsForProduct(ap).isEmpty() ? ProductState.UNAVAILABLE :
									ProductState
													.IN_OTHER_SUBSCRIPTION;
				}

				// The state is written onto the product instance itself, so the instance stored in
				// the cache carries it.
				ap.setState(productState);
				// A product with null items gets a state but is never indexed, so no content
				// lookup finds it.
				if (ap.getItems() != null) {
					for (ProductItem item : ap.getItems()) {
						Set<AvailableProduct> byId;

						// add the product to the map
						if (productsByContent.containsKey(getCacheKey(item))) {
							byId = productsByContent.get(getCacheKey(item));
						} else {
							byId = new HashSet<AvailableProduct>();
						}
						byId.add(ap);
						productsByContent.put(getCacheKey(item), byId);
					}
				}
			}
		}
		return productsByContent;
	}

	/**
	 * Returns the purchases for one content key, loading or rebuilding the purchase map first if
	 * needed, and returns an empty new set when the key is absent. Expired entries are removed
	 * through the iterator from the very set stored in purchasedProductsByKey, so the in-memory
	 * map itself is pruned.
	 */
	private Set<PurchasedProduct> getUnexpiredPurchases(String productCacheKey) throws RestApiException, NoUserLoggedInException {
		Set<PurchasedProduct> productsToReturn = getPurchaseCache().get(productCacheKey);

		if (productsToReturn == null) {
			productsToReturn = new HashSet<PurchasedProduct>();
		}

		// filter out expired products
		Iterator<PurchasedProduct> iterator = productsToReturn.iterator();
		while (iterator.hasNext()) {
			PurchasedProduct product = iterator.next();
			if (product.isExpired()) {
				iterator.remove();
			}
		}
		return productsToReturn;
	}

	/**
	 * Lists purchases first and then available offers for the content, skipping any offer whose id
	 * already appears among them. Purchase P1 with offers P1 and P2 gives [P1 as purchased, P2 as
	 * an offer]. An empty result throws ProductNotFoundException rather than returning an empty
	 * list.
	 */
	@Override
	public List<Product> getProducts(String contentId, ProductType productType) throws RestApiException,
																																						 NoUserLoggedInException,
																																						 ProductNotFoundException {
		List<Product> result = new ArrayList<>();
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		final String cacheKey = productCacheKey(contentId, productType);

		result.addAll(getUnexpiredPurchases(cacheKey));

		Map<String, Set<AvailableProduct>> byContent = loadProductsByContent(profile, productType);

		Set<AvailableProduct> availableProducts = byContent.get(cacheKey);
		if (availableProducts != null) {
			// add available products that are not purchased
			for (final AvailableProduct product : availableProducts) {
				// Matches by exact id equality against everything already in result, purchases and
				// earlier offers alike.
				if (!CollectionUtils.exists(result, new Predicate<Product>() {
					public boolean apply(Product item) {
						return item.getId().equals(product.getId());
					}
				})) {
					result.add(product);
				}
			}
		}

		if (result.size() == 0) {
			throw new ProductNotFoundException("Products for content " + contentId + " were not found!");
		}

		return result;
	}

	/**
	 * Builds a comma-separated list of the ids of the user's private subscriptions in ascending id
	 * order. Ids b, a and c with a and c private give "a,c". Sorting happens in place on the list
	 * SubscriptionManager returns, and the fixed order gives the same parameter string for the
	 * same set of subscriptions.
	 */
	private String getSubscriptionIdList() throws RestApiException, NoUserLoggedInException {
		// subscription_id_list
		List<Subscription2> allAssignedSubscriptions = SubscriptionManager.getInstance().getSubscriptionList();
		Collections.sort(allAssignedSubscriptions, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareById((Subscription2) o1, (Subscription2) o2);
			}

			public int compareById(Subscription2 lhs, Subscription2 rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});
		// resolve into comma separated string
		StringBuilder currentSubscriptionsBuilder = new StringBuilder();
		// Tracks whether a comma is needed, so the result has no leading or trailing separator and
		// is empty when no subscription is private.
		boolean first = true;
		for (int i = 0; i < allAssignedSubscriptions.size(); i++) {
			if (allAssignedSubscriptions.get(i).isPrivate()) {
				if (!first) {
					currentSubscriptionsBuilder.append(",");
				} else {
					first = false;
				}
				currentSubscriptionsBuilder.append(allAssignedSubscriptions.get(i).getId());
			}
		}

		return currentSubscriptionsBuilder.toString();
	}

	/**
	 * Resolves one content media for the logged-in user from the cache or a single-id fetch;
	 * returns null when neither yields one.
	 */
	public ContentMedia getContentMediaById(String contentId) throws NoUserLoggedInException {
		UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
		return getContentMediaForId(userProfile, contentId);
	}

	/**
	 * Looks up the content info in the STORE_CONTENT_INFO cache and, on a miss, GETs it from the
	 * content info URL with the id appended and the current language. The body is parsed with Gson
	 * and cached before being returned. Unlike the media and product caches, this entry is stored
	 * with put and no explicit expiry.
	 */
	@Override
	public ContentInfo getContentInfo(String contentId) throws RestApiException, NoUserLoggedInException, ContentInfoNotFoundException {
		UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
		ContentInfo result = loadCachedContentInfo(contentId);
		if (result == null) {
			Logger.debug(logTag, "fetching content info " + contentId);
			String url = getContentInfoUrl(userProfile) + "/" + contentId;
			RequestParams requestParams = new RequestParams();
			requestParams.put("language", LocalizationManager.getInstance().getShortLanguage());

			String response = OkHttpRestApi.getInstance().get5(url, requestParams).getBody();
			Gson deserializer = new Gson();
			ContentInfo contentInfo = deserializer.fromJson(response, new TypeToken<ContentInfo>() {
			}.getType());
			// The cache key comes from the parsed object's getContentId, not from the contentId
			// argument.
			cacheContentInfo(contentInfo);
			return contentInfo;
		}
		Logger.debug(logTag, "fetching content info CACHE HIT " + contentId + ", " + contentId.hashCode());
		return result;
	}

	private ContentInfo loadCachedContentInfo(String contentId) {
		return CacheManagerImpl.getInstance().get(CacheKey.STORE_CONTENT_INFO, contentId, ContentInfo.class);
	}

	/**
	 * Keyed by the id inside the info, so a later loadCachedContentInfo finds it only when that id
	 * equals the requested one.
	 */
	private void cacheContentInfo(ContentInfo contentInfo) {
		CacheManagerImpl.getInstance().put(CacheKey.STORE_CONTENT_INFO, contentInfo.getContentId(), contentInfo);
	}

	/**
	 * The ttl comes from the max age of the response the media arrived in.
	 */
	private void cacheContentMedia(ContentMedia contentMedia, int ttlSeconds) {
		CacheManagerImpl.getInstance().putWithExpiry(CacheKey.STORE_CONTENT_MEDIA, contentMedia.getId(), contentMedia, ttlSeconds);
	}

	private ContentMedia loadCachedContentMedia(String contentMediaId) {
		return CacheManagerImpl.getInstance()
						.get(CacheKey.STORE_CONTENT_MEDIA, contentMediaId, ContentMedia.class);
	}

	/**
	 * Returns the cached media or fetches just this id, and returns the first fetched item.
	 * fetchContentMedia has already cached it. Null comes back when the fetch fails or returns
	 * nothing.
	 */
	private ContentMedia getContentMediaForId(UserProfile profile, String contentMediaId) {
		ContentMedia contentMedia = loadCachedContentMedia(contentMediaId);
		if (contentMedia == null) {
			// The singleton list is immutable, and fetchContentMedia sorts only lists with more
			// than one id, so it is never sorted.
			ArrayList<ContentMedia> fetchedMedias = fetchContentMedia(profile, Collections.singletonList(contentMediaId));
			if (fetchedMedias != null && fetchedMedias.size() > 0) {
				return fetchedMedias.get(0);
			}
		} else {
			Logger.debug(logTag, "Content media: " + contentMediaId + " returned from cache.");
		}
		return contentMedia;
	}

	/**
	 * Fetches media, with media resources for this device's type, for the given ids, and caches
	 * each result. Lists of two or more ids are sorted in place, so the caller's list is
	 * reordered; ["b","a"] is sent as "a,b". A null id list sends no id filter.
	 */
	private ArrayList<ContentMedia> fetchContentMedia(UserProfile profile, List<String> contentMediaIds) {
		String url = getContentMediaUrl(profile);
		RequestParams params = new RequestParams();
		if (contentMediaIds != null) {
			if (contentMediaIds.size() > 1) {
				Collections.sort(contentMediaIds, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return compareStrings(o1, o2);
					}

					public int compareStrings(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});
			}
			params.put("content_media_id_list", StringUtils.join(contentMediaIds, ","));
		}
		params.put("include_media_resources", "true");
		params.put("media_resource_profile", DeviceManagerImpl.getInstance().getDeviceType().getType());

		ArrayList<ContentMedia> result = null;
		// Failures are logged and yield null, which callers treat as "no media". Each returned
		// item is cached with this response's max age.
		try {
			RestResponse<ArrayList<ContentMedia>> response = OkHttpRestApi.getInstance().getAllPages(new ContentMediaRequest(),
							ContentMediaRequest.class,
							url, params, true);
			result = response.getData();
			int ttlSeconds = response.getMaxAge();

			if (result != null) {
				for (ContentMedia item : result) {
					cacheContentMedia(item, ttlSeconds);
				}
			}
		} catch (RestApiException e) {
			// Locale.US keeps the log message format independent of the device locale.
			Logger.error(logTag, String.format(Locale.US, "Error fetching content media with id %s, url %s", StringUtils.join(contentMediaIds, ","), url), e);
		}

		return result;
	}

	/**
	 * Drops the purchased group and all three available-product groups, and marks the in-memory
	 * purchase map for rebuild.
	 */
	private void clearCaches() {
		Logger.debug(logTag, "Clearing StoreManager cache.");
		CacheManagerImpl.getInstance()
						.removeGroup(CacheKey.PURCHASED_PRODUCTS);
		CacheManagerImpl.getInstance()
						.removeGroup(CacheKey.AVAILABLE_VOD_PRODUCTS);
		CacheManagerImpl.getInstance()
						.removeGroup(CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS);
		CacheManagerImpl.getInstance()
						.removeGroup(CacheKey.AVAILABLE_LIVE_PRODUCTS);
		purchasedCacheValid = false;
	}

	/**
	 * Returns the user's unexpired purchases, fetching every purchase on a cache miss and caching
	 * the full list for the response's max age. The expiry filter runs on every call, so a
	 * purchase that expires while cached drops out without a refetch.
	 */
	public synchronized List<PurchasedProduct> getPurchasedProducts() throws RestApiException, NoUserLoggedInException {
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		String profileId = Long.toString(profile.getProfileId());
		List<PurchasedProduct> products = CacheManagerImpl.getInstance().get(CacheKey.PURCHASED_PRODUCTS, profileId, List.class);
		if (products == null) {
			// A fresh fetch makes the in-memory map stale, so getPurchaseCache rebuilds it from
			// this list on its next call.
			purchasedCacheValid = false;
			RequestParams params = new RequestParams();
			params.put("page_size", "10000");
			params.put("include_details", "true");
			params.put("language", LocalizationManager.getInstance().getShortLanguage());
			RestResponse<List<PurchasedProduct>> response = OkHttpRestApi.getInstance().getAllPages(new ProductListCache(), ProductListCache
					.class,
							getPurchasedProductsUrl(profile), params, true);
			products = response.getData();
			CacheManagerImpl.getInstance().putWithExpiry(CacheKey.PURCHASED_PRODUCTS, profileId, products, response.getMaxAge());
		}

		// filter out expired products
		return CollectionUtils.filter(products, new Predicate<PurchasedProduct>() {
			@Override
			public boolean apply(PurchasedProduct item) {
				return isNotExpired(item);
			}

			public boolean isNotExpired(PurchasedProduct product) {
				return !product.isExpired();
			}
		});
	}

	/**
	 * Returns the map from content key to purchases, rebuilding it when it is missing or invalid.
	 * The rebuild calls getPurchasedProducts, which may set the flag to false. That is harmless
	 * because the flag is set to true only after the loop. Both methods synchronize on this
	 * instance, so the nested call reenters the same lock.
	 */
	private synchronized Map<String, Set<PurchasedProduct>> getPurchaseCache() throws RestApiException, NoUserLoggedInException {
		if (purchasedProductsByKey == null || !purchasedCacheValid) {
			List<PurchasedProduct> products = getPurchasedProducts();
			// Must be assigned before the loop, because cachePurchase reads and writes this field.
			purchasedProductsByKey = new ConcurrentHashMap<String, Set<PurchasedProduct>>();
			for (final PurchasedProduct product : products) {

				Logger.debug(logTag, "Caching PurchasedProduct " + product.getId() + ", which will expire at " + new Date(product
								.getAvailabilityPeriod
												().getEndTime()));

				// Every rebuilt entry is marked PURCHASED whatever state the parsed object
				// carried.
				product.setState(ProductState.PURCHASED);
				cachePurchase(product);
			}
			purchasedCacheValid = true;
		}

		return purchasedProductsByKey;
	}

	/**
	 * Derives a state for one product without touching the caches. AvailableProduct is checked
	 * before PurchasedProduct, and any other kind is UNAVAILABLE. Unlike indexProductsByContent, a
	 * non-free offer is PAYABLE here even when its purchase period is inactive.
	 */
	public ProductState getPurchaseStatus(Product product) throws NoUserLoggedInException, RestApiException {
		if (product instanceof AvailableProduct) {
			AvailableProduct availableProduct = (AvailableProduct) product;
			ArrayList<PurchaseInfo> priceList = availableProduct.filterPurchaseInfo(SubscriptionManager.getInstance().getSubscriptionInfoList
							());
			if (priceList.size() > 0) {
				boolean isFree = false;
				// Same early-stopping free check as in indexProductsByContent: the first price
				// item worth exactly 0 ends the loop.
				for (int i = 0; i < priceList.size() && !isFree; i++) {
					isFree = CollectionUtils.exists(priceList.get(i).getPriceList(), new Predicate<PriceItem>() {
						public boolean apply(PriceItem item) {
							return item.getPrice() != null && item.getPrice().getAmount() == 0;
						}
					});
				}
				if (isFree) {
					return ProductState.FREE;
				} else {
					return ProductState.PAYABLE;
				}
			} else {
				List<Subscription2> subscriptions =
								SubscriptionManager.getInstance().getSubscriptionsForProduct(availableProduct);
				if (subscriptions.isEmpty()) {
					return ProductState.UNAVAILABLE;
				} else {
					return ProductState.IN_OTHER_SUBSCRIPTION;
				}
			}
		}
		if (product instanceof PurchasedProduct) {
			return ProductState.PURCHASED;
		}
		return ProductState.UNAVAILABLE;
	}

	/**
	 * Fetches every available product of one category, optionally only free ones, and keeps those
	 * whose type is among the given types. Nothing is cached, and no states are set on the
	 * returned products.
	 */
	@Override
	public List<AvailableProduct> getCategoryItems(String categoryId, final boolean onlyFreeItems, final ProductType... types)
					throws NoUserLoggedInException, RestApiException {
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		RequestParams params = new RequestParams();
		params.put("page_size", "10000");
		params.put("include_details", "true");
		params.put("language", LocalizationManager.getInstance().getShortLanguage());
		params.put("is_free", onlyFreeItems);
		RestResponse<List<AvailableProduct>> result =
						OkHttpRestApi.getInstance().getAllPages(new ProductCache(), ProductCache.class,
										getAvailableProductsUrl(profile, categoryId), params,
										true);
		List<AvailableProduct> availableProducts = result.getData();

		final List<ProductType> allowedProductTypes = new ArrayList<ProductType>();
		// Called with no types, the allowed list is empty and every product is filtered out.
		Collections.addAll(allowedProductTypes, types);

		// filter the set by the product types
		return CollectionUtils.filter(availableProducts, new Predicate<AvailableProduct>() {

			public boolean apply(AvailableProduct product) {
				return isInTypes(product);
			}

			public boolean isInTypes(AvailableProduct product) {
				return CollectionUtils.contains(allowedProductTypes, product.getType());
			}
		});
	}

	/**
	 * Rejects FREE and PURCHASED products outright. It rejects IN_OTHER_SUBSCRIPTION and
	 * UNAVAILABLE unless the product is ON_DEMAND. Then it sends one purchase request for each
	 * user subscription whose id matches the selected purchase info, ignoring case. If no
	 * subscription matches, nothing is sent and no exception is thrown.
	 */
	public synchronized void purchaseProduct(AvailableProduct product, PurchaseInfo selectedPurchaseInfo, PriceItem priceItem)
					throws NoUserLoggedInException, ProductUnavailableException, PurchaseException, RestApiException {

		if (product == null) {
			throw new IllegalArgumentException("Product is null!");
		}

		switch (product.getState()) {
			case FREE:
				throw new PurchaseException("Product is free, it cannot be bought!");
			case PURCHASED:
				throw new PurchaseException("Product is already purchased, it cannot be bought more than once!");
			case IN_OTHER_SUBSCRIPTION:
				if (!product.getType().equals(ProductType.ON_DEMAND)) {
					throw new ProductUnavailableException("Product is not available in my subscription, buy in other public subscription!");
				}
				break;
			case UNAVAILABLE:
				if (!product.getType().equals(ProductType.ON_DEMAND)) {
					throw new ProductUnavailableException("product is not available!");
				}
				break;
			// PAYABLE and any other state pass straight to the request.
			default: {
				break;
			}
		}

		List<Subscription> loggedInUserSubscriptions = SubscriptionManager.getInstance().getSubscriptionInfoList();

		for (Subscription subscription : loggedInUserSubscriptions) {
			if (selectedPurchaseInfo.getSubscriptionId().equalsIgnoreCase(subscription.getId())) {
				sendPurchaseRequest(product, selectedPurchaseInfo, priceItem, subscription.getId());
			}
		}
	}

	/**
	 * PUTs a purchase of the product's id at the chosen price item, offer version, subscription
	 * and device. On success it parses the purchase, adds it to both purchase caches and
	 * dispatches PRODUCT_PURCHASED. A 409 carrying error code 303 is checked against a fresh
	 * purchase list and treated as success if the product is found there.
	 */
	private void sendPurchaseRequest(AvailableProduct product, PurchaseInfo selectedPurchaseInfo, PriceItem priceItem, String subscriptionId)
					throws RestApiException, NoUserLoggedInException, PurchaseException {
		String groupId = product.getId();
		Logger.debug(logTag, "Purchase product under way... purchase group id: " + groupId + " @ price " + priceItem.getId());

		RequestParams params = new RequestParams();
		params.put("purchase_group_id", groupId);
		params.put("price_item_id", priceItem.getId());
		params.put("offer_version", selectedPurchaseInfo.getOfferVersion());
		params.put("subscription_id", subscriptionId);
		params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
		UserProfile profile = UserManager.getInstance().getLoggedInUser();

		RestResponse2 result = null;
		try {
			result = OkHttpRestApi.getInstance().put2(getPurchasedProductsUrl(profile), params);
		} catch (RestApiException e) {
			// Any other RestApiException, and any 409 without error 303, leaves result null, which
			// surfaces as PurchaseException below.
			if (e.getStatusCode() == 409) {
				for (ApiError apiError : e.getErrors()) {
					if (apiError.getCode() == 303) {
						Logger.warn(logTag, "Received exception that product already bought, refreshing local cache...");
						// Dropping the group makes getPurchasedProducts refetch instead of
						// answering from the stale cached list.
						CacheManagerImpl.getInstance().removeGroup(CacheKey.PURCHASED_PRODUCTS);
						List<PurchasedProduct> refreshedPurchases = getPurchasedProducts();
						boolean actuallyBought = false;
						for (PurchasedProduct refreshedPurchase : refreshedPurchases) {
							// Only unexpired purchases are compared, because getPurchasedProducts
							// filters out expired ones, and ids match ignoring case.
							if (refreshedPurchase.getId().equalsIgnoreCase(product.getId())) {
								actuallyBought = true;
								break;
							}
						}
						if (!actuallyBought) {
							Logger.warn(logTag, "Product actually wasn't bought before, don't know why MW is denying purchase");
							// Wraps the original exception so the caller still sees the 409.
							throw new RestApiException(e);
						} else {
							Logger.warn(logTag, "Product actually was bought before and has valid purchase now");
							return;
						}
					}
				}
			}
		}

		if (result == null) {
			throw new PurchaseException("Response from MW is empty!");
		} else {
			String response = result.getBody();

			Gson deserializer = new Gson();
			PurchasedProduct purchasedProduct = deserializer.fromJson(response, PurchasedProduct.class);
			purchasedProduct.setState(ProductState.PURCHASED);

			// update cache
			String profileId = Long.toString(profile.getProfileId());
			// The new purchase is appended to the current unexpired list, and that list replaces
			// the cached entry through put rather than putWithExpiry.
			List<PurchasedProduct> products = getPurchasedProducts();
			products.add(purchasedProduct);

			Logger.info(logTag, "Just purchased some product, purchased until: " + new Date(purchasedProduct.getAvailabilityPeriod().getEndTime()));
			CacheManagerImpl.getInstance().put(CacheKey.PURCHASED_PRODUCTS, profileId, products);
			// cache new product
			cachePurchase(purchasedProduct);
			// Dispatched only after both caches hold the purchase, so listeners that query the
			// store see it.
			EventBus.getInstance().dispatch(ManagerEvent.PRODUCT_PURCHASED, new ProductPurchasedEvent(purchasedProduct));
		}
	}

	/**
	 * Picks one product for the content and type. Any unexpired purchase comes first, and with
	 * several the HashSet's iteration order decides. Next comes the offer with the lowest cheapest
	 * price. Last comes an offer available in another subscription. Otherwise it throws
	 * ProductNotFoundException.
	 */
	@Override
	public Product getProductOfType(String contentId, ProductType productType)
					throws NoUserLoggedInException, ProductNotFoundException, RestApiException {
		// check if non expired purchase is available
		final String cacheKey = productCacheKey(contentId, productType);
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		Set<PurchasedProduct> unexpiredPurchases = getUnexpiredPurchases(cacheKey);

		// list is not empty
		if (unexpiredPurchases.size() > 0) {
			return unexpiredPurchases.iterator().next();
		}

		Map<String, Set<AvailableProduct>> byContent = loadProductsByContent(profile, productType);
		Set<AvailableProduct> availableProducts = byContent.get(cacheKey);
		if (availableProducts != null && availableProducts.size() > 0) {
			AvailableProduct minProduct = null;
			PriceItem minPriceItem = null;
			// find the min
			for (AvailableProduct product : availableProducts) {
				// Offers with no cheapest price for the user's subscriptions are skipped here and
				// can only be returned by the fallback loop.
				PriceItem cheapestPrice = product.getCheapestPrice(SubscriptionManager.getInstance().getSubscriptionInfoList());
				// Strict less-than, so with prices 2.99, 4.99 and 2.99 the first 2.99 product seen
				// wins.
				if (cheapestPrice != null && (minPriceItem == null || (cheapestPrice.getPrice().getAmount() < minPriceItem.getPrice().getAmount()))) {
					minProduct = product;
					minPriceItem = cheapestPrice;
				}
			}

			if (minProduct != null) {
				return minProduct;
			}

			// otherwise fall back to a product available in another subscription
			for (AvailableProduct product : availableProducts) {
				if (product.getState() == ProductState.IN_OTHER_SUBSCRIPTION) {
					return product;
				}
			}

		}
		throw new ProductNotFoundException("Best product for content id " + contentId + " and type " + productType + " was not found!");
	}

	/**
	 * Flattens the item ids of every available PAY_PER_VIEW product into one list; the same id in
	 * two products appears twice. Each call fetches afresh.
	 */
	@Override
	public List<String> getProductIds() throws NoUserLoggedInException, RestApiException {
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		List<String> result = new ArrayList<String>();
		RestResponse<List<AvailableProduct>> response = fetchAvailableProducts(profile, ProductType.PAY_PER_VIEW);
		List<AvailableProduct> items = response.getData();
		for (AvailableProduct item : items) {
			List<ProductItem> availablePpvProductItems = item.getItems();
			for (ProductItem availablePpvProductItem : availablePpvProductItems) {
				result.add(availablePpvProductItem.getId());
			}
		}
		return result;
	}

	/**
	 * The purchased-products URL is used both for reading purchases (GET) and for buying (PUT).
	 */
	private String getPurchasedProductsUrl(UserProfile profile) {
		return getConfigUrl(profile, "local.PURCHASED_PRODUCTS_URL");
	}

	/**
	 * Fills the region and puts the category id into the {subscriptionId} slot, so the category
	 * request is scoped like a subscription.
	 */
	private String getAvailableProductsUrl(UserProfile profile, String categoryId) {
		ConfigurationApi api = ConfigurationManagerImpl.getInstance();
		String url = api.get("local.MIDDLEWARE_ADDRESS", String.class) + api.get("local.AVAILABLE_PRODUCTS_URL", String.class);
		url = url.replace("{regionId}", String.valueOf(profile.getRegionId()));
		url = url.replace("{subscriptionId}", categoryId);
		return url;
	}


	/**
	 * Removes the "/subscriptions/{subscriptionId}" segment entirely instead of filling it, giving
	 * a region-wide product URL.
	 */
	private String getAvailableProductsBaseUrl(UserProfile profile) {
		ConfigurationApi api = ConfigurationManagerImpl.getInstance();
		String url = api.get("local.MIDDLEWARE_ADDRESS", String.class) + api.get("local.AVAILABLE_PRODUCTS_URL", String.class);
		url = url.replace("{regionId}", String.valueOf(profile.getRegionId()));
		url = url.replace("/subscriptions/{subscriptionId}", "");
		return url;
	}

	/**
	 * Adds an unexpired purchase to the set of each of its item keys, or removes an expired one
	 * from them. A purchase with null items changes nothing. purchasedProductsByKey must already
	 * be set when this runs.
	 */
	private void cachePurchase(PurchasedProduct product) {
		if (product.getItems() != null) {
			boolean isExpired = product.isExpired();

			for (ProductItem item : product.getItems()) {
				Set<PurchasedProduct> currentProductByContent;
				if (purchasedProductsByKey.containsKey(getCacheKey(item))) {
					currentProductByContent = purchasedProductsByKey.get(getCacheKey(item));
				} else {
					currentProductByContent = new HashSet<PurchasedProduct>();
				}
				if (!isExpired) {
					currentProductByContent.add(product);
				} else {
					currentProductByContent.remove(product); // in case it was in the cache
				}
				purchasedProductsByKey.put(getCacheKey(item), currentProductByContent);
			}
		}
	}

	/**
	 * Fills only {regionId}; this path has no user slot.
	 */
	private String getContentInfoStatisticsUrl(UserProfile userProfile) {
		ConfigurationApi configurationApi = ConfigurationManagerImpl.getInstance();
		String address = configurationApi.get("local.MIDDLEWARE_ADDRESS", String.class);
		String url2complete = configurationApi.get("local.CONTENT_INFO_STATISTICS_URL", String.class);
		return address.concat(url2complete).replace("{regionId}", String.valueOf(userProfile.getRegionId()));
	}

	/**
	 * Fills both {regionId} and {userId} with the profile's region and profile id.
	 */
	private String getContentMediaUrl(UserProfile userProfile) {
		ConfigurationApi configurationApi = ConfigurationManagerImpl.getInstance();
		String address = configurationApi.get("local.MIDDLEWARE_ADDRESS", String.class);
		String url2complete = configurationApi.get("local.CONTENT_MEDIA_URL", String.class);
		return address.concat(url2complete).replace("{regionId}", String.valueOf(userProfile.getRegionId()))
						.replace("{userId}", String.valueOf(userProfile.getProfileId()));
	}

	private String getContentInfoUrl(UserProfile userProfile) {
		ConfigurationApi configurationApi = ConfigurationManagerImpl.getInstance();
		String address = configurationApi.get("local.MIDDLEWARE_ADDRESS", String.class);
		String url2complete = configurationApi.get("local.CONTENT_INFO_URL", String.class);
		return address.concat(url2complete).replace("{regionId}", String.valueOf(userProfile.getRegionId()))
						.replace("{userId}", String.valueOf(userProfile.getProfileId()));
	}

	/**
	 * Region-only URL for the visible products used by requestVodProducts.
	 */
	private String getVisibleProductsUrl(UserProfile userProfile) {
		ConfigurationApi configurationApi = ConfigurationManagerImpl.getInstance();
		String address = configurationApi.get("local.MIDDLEWARE_ADDRESS", String.class);
		String url2complete = configurationApi.get("local.VISIBLE_PRODUCTS_URL", String.class);
		return address.concat(url2complete).replace("{regionId}", String.valueOf(userProfile.getRegionId()));
	}

	/**
	 * Joins the middleware address with the configured path and fills {regionId} and {userId}.
	 */
	private String getConfigUrl(UserProfile profile, String pathConfigKey) {
		ConfigurationApi api = ConfigurationManagerImpl.getInstance();
		String url = api.get("local.MIDDLEWARE_ADDRESS", String.class) + api.get(pathConfigKey, String.class);
		url = url.replace("{regionId}", String.valueOf(profile.getRegionId()));
		url = url.replace("{userId}", String.valueOf(profile.getProfileId()));
		return url;
	}

	private String getCacheKey(ProductItem productItem) {
		return productCacheKey(productItem.getId(), productItem.getType());
	}

	/**
	 * Formats the key shared by the available and purchased maps. Content "123" with a type whose
	 * string form is ON_DEMAND gives "123_ON_DEMAND".
	 */
	private String productCacheKey(String contentId, ProductType productType) {
		return String.format("%s_%s", contentId, productType);
	}

	/**
	 * Collects the content ids of single-item ON_DEMAND products without duplicates and sorts
	 * them. It fetches them in batches so the per-product lookups in filterByMedia mostly hit the
	 * media cache. Products with several items are not preloaded.
	 */
	private void preloadMediaFor(List<? extends Product> products) throws NoUserLoggedInException {
		ArrayList<String> mediaToLoad = new ArrayList<>();
		for (int i = 0; i < products.size(); i++) {
			Product product = products.get(i);
			if (product.hasSingleItem() && product.getType() == ProductType.ON_DEMAND) {
				String id = product.getItems().get(0).getId();
				if (!mediaToLoad.contains(id)) {
					mediaToLoad.add(id);
				}
			}
		}

		if (!mediaToLoad.isEmpty()) {
			Collections.sort(mediaToLoad, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return compareStrings(o1, o2);
				}

				public int compareStrings(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			fetchMediaInBatches(mediaToLoad);
		}
	}

	/**
	 * 320 ids give ceil(320 / 150.0) = 3 batches, covering [0,150), [150,300) and [300,320). A
	 * batch is skipped when every id in it is already cached. Fetch failures are only logged
	 * inside fetchContentMedia.
	 */
	private void fetchMediaInBatches(List<String> mediaToLoad) throws NoUserLoggedInException {
		int batchCount = (int) Math.ceil(mediaToLoad.size() / (float) maxBatchSize);
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		for (int i = 0; i < batchCount; i++) {
			int offset = i * maxBatchSize;
			int limit = offset + maxBatchSize;
			if (limit > mediaToLoad.size()) {
				limit = mediaToLoad.size();
			}
			// The sublist is a view of mediaToLoad, and fetchContentMedia sorts it in place, which
			// changes nothing because the list is already sorted.
			List<String> batch = mediaToLoad.subList(offset, limit);
			if (!allMediaCached(batch)) {
				fetchContentMedia(profile, batch);
			}
		}
	}

	/**
	 * Stops at the first id not in the media cache; an empty batch counts as fully cached.
	 */
	private boolean allMediaCached(List<String> batch) {
		for (int j = 0; j < batch.size(); j++) {
			if (loadCachedContentMedia(batch.get(j)) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns an unexpired purchase with this id, matched ignoring case. Otherwise it returns the
	 * public product from fetchProduct. A null id throws ProductNotFoundException instead of
	 * reaching fetchProduct.
	 */
	@Override
	public synchronized Product getProduct(String productGroupId) throws RestApiException, NoUserLoggedInException, ProductNotFoundException {
		if (productGroupId == null) {
			throw new ProductNotFoundException("Product id is NULL!");
		}

		List<PurchasedProduct> purchasedProducts = getPurchasedProducts();
		for (PurchasedProduct purchasedProduct : purchasedProducts) {
			if (purchasedProduct.getId().equalsIgnoreCase(productGroupId)) {
				if (!purchasedProduct.isExpired()) {
					return purchasedProduct;
				}
			}
		}
		return fetchProduct(productGroupId);
	}

	/**
	 * Caches public products per region and product id, so profiles in the same region share
	 * entries. On a miss it requests the single id and caches the first result for the response's
	 * max age. An empty response throws ProductNotFoundException.
	 */
	private Product fetchProduct(String productGroupId) throws NoUserLoggedInException, RestApiException, ProductNotFoundException {
		if (productGroupId == null) {
			return null;
		}
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		Product product;
		String cacheKey = profile.getRegionId() + "_" + productGroupId;
		product = CacheManagerImpl.getInstance().get(CacheKey.STORE_PUBLIC_PRODUCTS, cacheKey, Product.class);
		if (product == null) {
			String productsUrl = getProductsUrl(profile);
			RequestParams params = new RequestParams();
			params.put("purchase_group_id_list", productGroupId);
			params.put("include_details", true);
			RestResponse<List<Product>> response =
							OkHttpRestApi.getInstance().getAllPages(new ProductCache(), ProductCache.class, productsUrl, params, false);
			List<Product> products = response.getData();
			int ttlSeconds = response.getMaxAge();
			if (products.isEmpty()) {
				throw new ProductNotFoundException("Product with id " + productGroupId + " was not found.");
			}
			product = products.get(0);
			// save to cache and return
			CacheManagerImpl.getInstance().putWithExpiry(CacheKey.STORE_PUBLIC_PRODUCTS, cacheKey, product, ttlSeconds);
		}

		return product;
	}

	private String getProductsUrl(UserProfile currentUser) {
		ConfigurationApi api = ConfigurationManagerImpl.getInstance();
		String url = api.get("local.MIDDLEWARE_ADDRESS", String.class) + api.get("local.PRODUCTS_URL", String.class);
		url = url.replace("{regionId}", String.valueOf(currentUser.getRegionId()));
		url = url.replace("{userId}", String.valueOf(currentUser.getProfileId()));
		return url;
	}

	/**
	 * Returns the list unchanged when FILTER_CONTENT_MEDIAS is off. Otherwise it preloads media
	 * and keeps only products with at least one item whose media can be resolved, cached or
	 * fetched one by one. A product whose items all lack media is dropped.
	 */
	private <T> List<T> filterByMedia(List<T> products) throws NoUserLoggedInException {
		if (!(ConfigurationManagerImpl.getInstance().get("local.FILTER_CONTENT_MEDIAS", Boolean.class))) {
			return products;
		}
		preloadMediaFor((List) products);
		List<T> result = new ArrayList<>();
		result.addAll(CollectionUtils.filter(products, new Predicate<T>() {

			@Override
			public boolean apply(T o) {
				ContentMedia contentMedia = null;
				for (ProductItem item : ((Product) o).getItems()) {
					try {
						contentMedia = getContentMediaById(item.getId());
					} catch (NoUserLoggedInException e) {
						e.printStackTrace();
					}
					// Stops at the first item with media, so the later items of a kept product are
					// never looked up.
					if (contentMedia != null) {
						return true;
					}
				}
				return false;
			}
		}));
		return result;
	}

	/**
	 * Returns the visible products of one type for the profile, cached under "profileId_TYPE" in
	 * the AVAILABLE_VOD_PRODUCTS group. On a miss the list is requested, filtered by media and
	 * cached for the response's max age.
	 */
	public List<AvailableProduct> getVodProducts(ProductType productType) throws NoUserLoggedInException, RestApiException {
		UserProfile profile = UserManager.getInstance().getLoggedInUser();
		String cacheKey = Long.toString(profile.getProfileId()) + "_" + productType.name();
		List<AvailableProduct> result = CacheManagerImpl.getInstance().get(CacheKey.AVAILABLE_VOD_PRODUCTS, cacheKey, List.class);
		if (result == null) {
			RestResponse<List<AvailableProduct>> response = requestVodProducts(profile, productType);
			result = filterByMedia(response.getData());

			CacheManagerImpl.getInstance().putWithExpiry(CacheKey.AVAILABLE_VOD_PRODUCTS,
							cacheKey, result, response.getMaxAge());
		}
		return result;
	}

	/**
	 * Requests all visible products of the given type in one large page. It passes the user's
	 * private subscription ids when there are any, so products of those subscriptions can be
	 * included.
	 */
	private RestResponse<List<AvailableProduct>> requestVodProducts(UserProfile profile,
																																	ProductType productType)
					throws RestApiException, NoUserLoggedInException {
		String url = getVisibleProductsUrl(profile);
		String currentSubscriptions = getSubscriptionIdList();

		RequestParams params = new RequestParams();
		params.put("page_size", "10000");
		params.put("include_details", "true");
		params.put("language", LocalizationManager.getInstance().getShortLanguage());
		params.put("purchase_item_type", productType.toParamString());
		if (!currentSubscriptions.isEmpty()) {
			params.put("include_private_subscription_id_list", currentSubscriptions);
		}

		return OkHttpRestApi.getInstance().getAllPages(new ProductCache(), ProductCache.class, url, params, true);
	}
}
