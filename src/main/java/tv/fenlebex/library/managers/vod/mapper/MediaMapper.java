/*
 * Converts one playable media entry into a MediaDto, passing audio and subtitle lists, quality, 3D
 * flag and resource lists through unchanged and mapping only its purchase info, through a new
 * PurchaseInfoMapper.
 */
package tv.fenlebex.library.managers.vod.mapper;

import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.PurchaseInfoDto;
import tv.fenlebex.library.managers.vod.model.detail.MediaItem;
import tv.fenlebex.library.managers.vod.model.detail.PurchaseInfo;

public class MediaMapper extends AbstractMapper<MediaItem, MediaDto> implements Mapper<MediaItem, MediaDto> {

    // Overridden Methods

    @Override
    public MediaDto map(MediaItem source) {
        // The media entry must carry purchase info with validTill set, because PurchaseInfoMapper
        // dereferences both without checking.
        return new MediaDto(source.getId(),
                mapPurchaseInfo(source.getPurchaseInfo()),
                source.getAudios(),
                source.getSubtitles(),
                source.getQuality(),
                source.is3D(),
                source.getMediaResources(),
                source.getTrailerResources());
    }

    private PurchaseInfoDto mapPurchaseInfo(PurchaseInfo purchaseInfo) {
        PurchaseInfoMapper mapper = new PurchaseInfoMapper();
        return mapper.map(purchaseInfo);
    }

}
