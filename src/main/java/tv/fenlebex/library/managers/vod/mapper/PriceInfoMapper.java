/*
 * Copies a price range into a PriceInfoDto, turning the minimum and maximum money prices into
 * PriceDto and the minimum and maximum pay-point prices into PayPointsDto.
 */
package tv.fenlebex.library.managers.vod.mapper;

import tv.fenlebex.library.managers.vod.dto.PayPointsDto;
import tv.fenlebex.library.managers.vod.dto.PriceDto;
import tv.fenlebex.library.managers.vod.dto.PriceInfoDto;
import tv.fenlebex.library.managers.vod.model.detail.PriceInfo;

public class PriceInfoMapper extends AbstractMapper<PriceInfo, PriceInfoDto> implements Mapper<PriceInfo, PriceInfoDto> {

    // Overridden Methods

    @Override
    public PriceInfoDto map(PriceInfo source) {
        // Each of the four bounds is checked on its own, so a range holding only a minimum price
        // yields a DTO whose other three entries are null. Currency, symbol and value are copied
        // field by field and never converted. The source itself must not be null;
        // PurchaseInfoMapper checks that before calling.
        return new PriceInfoDto(source.getMinPrice() != null ? new PriceDto(source.getMinPrice().getCurrency(),
                source.getMinPrice().getCurrencySymbol(),
                source.getMinPrice().getValue()) : null,
                source.getMaxPrice() != null ? new PriceDto(source.getMaxPrice().getCurrency(),
                        source.getMaxPrice().getCurrencySymbol(),
                        source.getMaxPrice().getValue()) : null,
                source.getMinPayPoints() != null ? new PayPointsDto(source.getMinPayPoints().getCurrency(),
                        source.getMinPayPoints().getCurrencySymbol(),
                        source.getMinPayPoints().getValue()) : null,
                source.getMaxPayPoints() != null ? new PayPointsDto(source.getMaxPayPoints().getCurrency(),
                        source.getMaxPayPoints().getCurrencySymbol(),
                        source.getMaxPayPoints().getValue()) : null);
    }
}
