/*
 * Supplies the advertising blocks of the current user profile and the ads to play in them,
 * fetching both over REST and keeping them in the cache under that profile's ID. getBlocksByTag
 * and getAdvertisementsForBlock read blocks through getAdvertisingBlocks.
 * getAdvertisementsForBlock loads ads through getAdvertisingAds, which passes server results to
 * cacheAdvertisingAds to store the ad objects and a view count per ad. recordAdvertisementWatched
 * raises those counts and announces the watch on the event bus, and the sorted counts decide the
 * order in which ads fill a VIDEO block. A static flag records whether the TARGETADVERT license is
 * held and is refreshed on license and login events.
 */
package tv.fenlebex.library.managers.advertising.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.MapSorter;
import tv.fenlebex.library.managers.advertising.api.AdvertisementApi;
import tv.fenlebex.library.managers.advertising.api.ads.Advertisement;
import tv.fenlebex.library.managers.advertising.api.ads.AdvertisementType;
import tv.fenlebex.library.managers.advertising.api.blocks.AdvertisingBlock;
import tv.fenlebex.library.managers.advertising.api.responses.AdsResponse;
import tv.fenlebex.library.managers.advertising.api.responses.BlocksResponse;
import tv.fenlebex.library.managers.cache.api.CacheApi;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.AdvertisementWatchedEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class AdvertisementManager implements AdvertisementApi, EventListener
{
	private static final String TAG = AdvertisementManager.class.getSimpleName();

	/**
	 * Static and false until the first LICENSE_REFRESHED or USER_LOGGED_IN event reaches the
	 * instance, so isAdvertisingEnabled reports false before then.
	 */
	private static boolean advertisingEnabled;
	private static AdvertisementManager instance;

	private AdvertisementManager()
	{
		// Registration happens only when the instance is built, so events sent before init or
		// getInstance runs never update the license flag.
		EventBus.getInstance().register(this, ManagerEvent.LICENSE_REFRESHED, ManagerEvent.USER_LOGGED_IN);
	}

	public static void init()
	{
		if (instance == null)
		{
			instance = new AdvertisementManager();
		}
	}

	public static AdvertisementApi getInstance()
	{
		if (instance == null)
		{
			instance = new AdvertisementManager();
		}

		return instance;
	}

	@Override
	public void recordAdvertisementWatched(List<Long> adIds) throws NoUserLoggedInException
	{
		// With no user logged in, this throws before any count is touched or the event is sent.
		String currentProfileId = Long.toString(UserManager.getInstance().getCurrentProfile().getProfileId());
		Map<Long, Integer> adCache = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISEMENT_IDS, currentProfileId, Map.class);

		if (adCache != null)
		{
			for (long id : adIds)
			{
				// IDs with no stored count are ignored, so only ads already placed by
				// cacheAdvertisingAds are counted; an ID listed twice is counted twice.
				Integer currentCount = adCache.get(id);

				if (currentCount != null)
				{
					adCache.put(id, currentCount + 1);
				}
			}
		}

		// Sent whether or not the count map was in the cache.
		EventBus.getInstance().dispatch(ManagerEvent.ADVERTISEMENT_WATCHED, new AdvertisementWatchedEvent(adIds));
	}

	@Override
	public Map<Long, AdvertisingBlock> getBlocksByTag(String tag) throws RestApiException, NoUserLoggedInException
	{
		Map<Long, AdvertisingBlock> blocksByTag = new HashMap<>();
		Map<Long, AdvertisingBlock> allBlocks = getAdvertisingBlocks();

		for (AdvertisingBlock block : allBlocks.values())
		{
			List<String> blockTags = block.getTags();

			for (int i = 0; i < blockTags.size(); i++)
			{
				// The containsKey check keeps a block whose tag list names the tag twice from
				// being handled twice; the result is keyed by getBlockId.
				if (blockTags.get(i).equals(tag) && !blocksByTag.containsKey(block.getBlockId()))
				{
					blocksByTag.put(block.getBlockId(), block);
				}
			}
		}

		return blocksByTag;
	}

	@Override
	public List<Advertisement> getAdvertisementsForBlock(long blockId) throws NoUserLoggedInException, RestApiException
	{
		String currentProfileId = Long.toString(UserManager.getInstance().getCurrentProfile().getProfileId());

		Map<Long, Integer> adCache = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISEMENT_IDS, currentProfileId, Map.class);
		Map<Long, Advertisement> advertisements = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISING_ADS, currentProfileId, Map.class);
		List<Advertisement> adsToPlay = new ArrayList<>();

		// The block is looked up before the ads, so an unknown block ID returns an empty list
		// without fetching any ads.
		AdvertisingBlock block = getAdvertisingBlocks().get(blockId);

		if (block == null)
		{
			return new ArrayList<>(0);
		}

		// Ads are not cached yet: load them and try again
		if (advertisements == null || adCache == null)
		{
			// On success cacheAdvertisingAds stores both the view counts and the ad objects, so
			// both maps are read again from the cache.
			if (advertisements == null)
			{
				getAdvertisingAds();
			}
			else
			{
				// The ad objects are cached but the counts are not, so the counts are rebuilt from
				// the cached ads, each new one starting at zero.
				cacheAdvertisingAds(new ArrayList<>(advertisements.values()), currentProfileId);
			}

			adCache = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISEMENT_IDS, currentProfileId, Map.class);
			advertisements = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISING_ADS, currentProfileId, Map.class);

			// Reached when loading failed or the server returned no ads, since getAdvertisingAds
			// caches nothing then.
			if (advertisements == null || adCache == null)
			{
				return new ArrayList<>(0);
			}
		}

		// Capacity is spent in the same units as Advertisement.getDuration.
		int remainingTime = block.getCapacity();

		Map<Long, Integer> adCacheSorted = MapSorter.sortByValue(adCache);

		// A fixed block plays only its one fixed ad, and nothing if that ad is unset or not among
		// the cached ads; other block types get an empty list.
		if (block.getType() == AdvertisementType.VIDEO_FIXED)
		{
			Long fixedAdId = block.getFixedAdId();

			if (fixedAdId != null)
			{
				Advertisement advertisement = advertisements.get(fixedAdId);

				if (advertisement != null)
				{
					adsToPlay.add(advertisement);
				}
			}
		}
		else if (block.getType() == AdvertisementType.VIDEO)
		{
			// Fill the block in order of the sorted view counts until its capacity is used up
			for (Long adId : adCacheSorted.keySet())
			{
				// The budget is checked before each ad is added, so the last ad may run past
				// capacity: with capacity 30 and durations 20, 15, 10 it adds 20 (10 left) and 15
				// (-5 left), then stops. A budget of exactly 0 still admits one more ad.
				if (remainingTime < 0)
				{
					break;
				}

				Advertisement advertisement = advertisements.get(adId);

				adsToPlay.add(advertisement);
				remainingTime -= advertisement.getDuration();
			}
		}

		return adsToPlay;
	}

	/**
	 * Gets the advertising blocks, either from the local cache or from the server.
	 */
	private Map<Long, AdvertisingBlock> getAdvertisingBlocks() throws RestApiException, NoUserLoggedInException
	{
		String currentProfileId = Long.toString(UserManager.getInstance().getCurrentProfile().getProfileId());
		Map<Long, AdvertisingBlock> cachedBlocks = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISING_BLOCKS, currentProfileId, Map.class);

		if (cachedBlocks == null)
		{
			Map<Long, AdvertisingBlock> advertisingBlocks = new HashMap<>();

			try
			{
				RestResponse<BlocksResponse> restResponse = requestBlocks();
				BlocksResponse blocksResponse = restResponse.getData();

				if (blocksResponse != null)
				{
					List<AdvertisingBlock> blocks = blocksResponse.getBlocks();

					if (blocks != null)
					{
						// Place the blocks in a map

						for (AdvertisingBlock b : blocks)
						{
							advertisingBlocks.put(b.getId(), b);
						}
					}

					// Stored even when the response has no block list, so an empty map is cached;
					// a failed request caches nothing and the next call asks the server again.
					CacheManagerImpl.getInstance().put(CacheKey.ADVERTISING_BLOCKS, currentProfileId, advertisingBlocks);
				}
			}
			catch (RestApiException e)
			{
				// The failure is logged rather than rethrown, so callers see an empty block map.
				Logger.error(TAG, e);
			}

			return advertisingBlocks;
		}
		else
		{
			return cachedBlocks;
		}
	}

	private Map<Long, Advertisement> getAdvertisingAds() throws RestApiException, NoUserLoggedInException
	{
		String currentProfileId = Long.toString(UserManager.getInstance().getCurrentProfile().getProfileId());
		Map<Long, Advertisement> cachedAds = CacheManagerImpl.getInstance().get(CacheKey.ADVERTISING_ADS, currentProfileId, Map.class);

		if (cachedAds == null)
		{
			Map<Long, Advertisement> advertisements = new HashMap<>();

			try
			{
				RestResponse<AdsResponse> restResponse = requestAds();
				AdsResponse adsResponse = restResponse.getData();

				if (adsResponse != null && adsResponse.getAds() != null)
				{
					// Fills both cache entries and returns the new ad map.
					return cacheAdvertisingAds(adsResponse.getAds(), currentProfileId);
				}
			}
			catch (RestApiException e)
			{
				Logger.error(TAG, e);
			}

			// Reached when the request failed or returned no ads; the empty map is not cached, so
			// the next call retries.
			return advertisements;
		}
		else
		{
			return cachedAds;
		}
	}

	/**
	 * Caches the advertisement view counts (for the given profile, new advertisements start at zero) with the maximum
	 * expiry and the {@link Advertisement} objects. In addition it places the advertisement objects in a map and returns it.
	 * 
	 * @param ads
	 *            a list of {@link Advertisement} objects
	 * @param profileId
	 *            the current profile ID
	 * @return the advertisement objects in a map
	 */
	private Map<Long, Advertisement> cacheAdvertisingAds(List<Advertisement> ads, String profileId)
	{
		CacheApi cache = CacheManagerImpl.getInstance();
		List<Long> advertisementIds = new ArrayList<>(ads.size());
		Map<Long, Integer> adCache = cache.get(CacheKey.ADVERTISEMENT_IDS, profileId, Map.class);
		Map<Long, Advertisement> advertisements = new HashMap<>(ads.size());

		if (adCache == null)
		{
			adCache = new HashMap<>(ads.size());
		}

		// Example: stored counts {1:3, 2:5} and server ads 2 and 3 give {2:5, 3:0}; ad 1 is
		// dropped, and ad 2 keeps its count.
		for (Advertisement ad : ads)
		{
			if (adCache.get(ad.getId()) == null)
			{
				adCache.put(ad.getId(), 0);
			}

			advertisementIds.add(ad.getId());
			advertisements.put(ad.getId(), ad);
		}

		// Removes any advertisements from the cache that were not returned from the server

		adCache.keySet().retainAll(advertisementIds);

		// The counts are stored with the largest expiry so they outlast the ad objects, which use
		// the default put.
		cache.putWithExpiry(CacheKey.ADVERTISEMENT_IDS, profileId, adCache, Integer.MAX_VALUE);
		cache.put(CacheKey.ADVERTISING_ADS, profileId, advertisements);

		return advertisements;
	}

	@Override
	public boolean isAdvertisingEnabled()
	{
		return advertisingEnabled;
	}

	private void updateLicenseFlag()
	{
		try
		{
			// Any exception, including one from the license check itself, leaves advertising
			// disabled.
			advertisingEnabled = LicenseManager.getInstance().hasLicense(LicenseType.TARGETADVERT) ? true : false;
		}
		catch (Exception e)
		{
			advertisingEnabled = false;
			Logger.error(TAG, e);
		}
	}

	private String getAdvertisingBlocksUrl(UserProfile profile)
	{
		ConfigurationApi config = ConfigurationManagerImpl.getInstance();

		// The URL is the middleware address followed by the configured path, with "{regionId}"
		// replaced by the profile's region, so "blocks/{regionId}" becomes "blocks/7" for region
		// 7.
		String middlewareAddress = config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get("local.ADVERTISING_BLOCKS_URL", String.class);
		return middlewareAddress.replace("{regionId}", String.valueOf(profile.getRegionId()));
	}

	private String getAdvertisingAdsUrl(UserProfile profile)
	{
		ConfigurationApi config = ConfigurationManagerImpl.getInstance();

		String middlewareAddress = config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get("local.ADVERTISING_ADS_URL", String.class);
		return middlewareAddress.replace("{regionId}", String.valueOf(profile.getRegionId()));
	}

	@Override
	public void onEventReceived(ManagerEvent event, Event data)
	{
		// A new login can change the profile and its licenses, so the flag is reread on both
		// events.
		if (event == ManagerEvent.LICENSE_REFRESHED || event == ManagerEvent.USER_LOGGED_IN)
		{
			updateLicenseFlag();
		}
	}

	private RestResponse<BlocksResponse> requestBlocks() throws RestApiException, NoUserLoggedInException
	{
		UserProfile currentProfile = UserManager.getInstance().getCurrentProfile();

		return OkHttpRestApi.getInstance().getObject(BlocksResponse.class, getAdvertisingBlocksUrl(currentProfile), null);
	}

	private RestResponse<AdsResponse> requestAds() throws RestApiException, NoUserLoggedInException
	{
		UserProfile currentProfile = UserManager.getInstance().getCurrentProfile();

		return OkHttpRestApi.getInstance().getObject(AdsResponse.class, getAdvertisingAdsUrl(currentProfile), null);
	}
}
