/*
 * Produces the short VodContentDto summary of a content item used in category listings, and offers
 * a static path that builds the same summary type from an already mapped details DTO.
 */
package tv.fenlebex.library.managers.vod.mapper;

import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.detail.ContentDetail;

public class ContentMapper extends AbstractMapper<ContentDetail, VodContentDto> implements Mapper<ContentDetail, VodContentDto> {

    // Overridden Methods

    @Override
    public VodContentDto map(ContentDetail source) {
        // Takes the purchase status from the nested purchase info, so every content passed in must
        // have one; a null purchase info throws here.
        return new VodContentDto(source.getId(),
                source.getTitle(),
                source.getType(),
                source.getAgeRating(),
                source.isFavorite(),
                source.getPurchaseInfo().getStatus(),
                source.getPoster(),
                source.getBackground(),
                source.getContentInfoId());
    }

    /**
     * Returns null for null input; otherwise it reads the offer from the details DTO's purchase
     * info, which must not be null.
     */
    public static VodContentDto fromContentDetails(VodContentDetailsDto detailsDto) {
        if (detailsDto != null) {
            return new VodContentDto(detailsDto.getId(),
                    detailsDto.getTitle(),
                    detailsDto.getType(),
                    detailsDto.getDuration(),
                    detailsDto.getFeatured(),
                    detailsDto.getPurchaseInfo().getOffer(),
                    detailsDto.getDescription(),
                    detailsDto.getPosterUrl(),
                    detailsDto.getExternalUrl());
        } else return null;
    }
}
