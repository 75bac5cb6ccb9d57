/*
 * Declares the advertising calls: ad blocks for a tag in a map keyed by Long, the ads that fill
 * one block, recording watched ads, and a switch for whether advertising is on.
 */
package tv.fenlebex.library.managers.advertising.api;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.advertising.api.ads.Advertisement;
import tv.fenlebex.library.managers.advertising.api.blocks.AdvertisingBlock;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Targeted advertising: ad blocks by tag, the ads that fill a block, and watched ads.
 */
public interface AdvertisementApi {

    /**
     * Takes several ids in one call, and declares no RestApiException, unlike the two fetch calls.
     */
    void recordAdvertisementWatched(List<Long> adIds) throws NoUserLoggedInException;

    Map<Long, AdvertisingBlock> getBlocksByTag(String tag) throws RestApiException, NoUserLoggedInException;

    List<Advertisement> getAdvertisementsForBlock(long blockId) throws NoUserLoggedInException, RestApiException;

    boolean isAdvertisingEnabled();
}
