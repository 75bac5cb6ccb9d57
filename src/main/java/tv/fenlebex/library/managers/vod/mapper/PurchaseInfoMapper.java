/*
 * Converts purchase info into a PurchaseInfoDto, turning the validity value into its decimal
 * string and mapping the price range through PriceInfoMapper when one is present.
 */
package tv.fenlebex.library.managers.vod.mapper;

import tv.fenlebex.library.managers.vod.dto.PriceInfoDto;
import tv.fenlebex.library.managers.vod.dto.PurchaseInfoDto;
import tv.fenlebex.library.managers.vod.model.detail.PriceInfo;
import tv.fenlebex.library.managers.vod.model.detail.PurchaseInfo;

public class PurchaseInfoMapper extends AbstractMapper<PurchaseInfo, PurchaseInfoDto> implements Mapper<PurchaseInfo, PurchaseInfoDto> {

    // Overridden Methods

    @Override
    public PurchaseInfoDto map(PurchaseInfo source) {
        // validTill must be non-null because toString() is called on it; a value of 42 becomes
        // "42", with no date formatting applied.
        return new PurchaseInfoDto(source.getValidTill().toString(),
                source.getStatus(),
                mapPriceInfo(source.getPriceInfo()),
                source.getSubscriptionIds(), source.getProductIds(), source.getPurchasedProductIds());
    }

    private PriceInfoDto mapPriceInfo(PriceInfo priceInfo) {
        // A missing price range maps to null here instead of reaching PriceInfoMapper, which would
        // dereference it.
        if (priceInfo == null) {
            return null;
        }
        PriceInfoMapper mapper = new PriceInfoMapper();
        return mapper.map(priceInfo);
    }

}
