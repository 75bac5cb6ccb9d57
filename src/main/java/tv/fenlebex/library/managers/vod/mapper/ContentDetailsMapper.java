/*
 * Builds the full detail DTO for one content item by copying its scalar fields, flattening the
 * IMDb rating, and handing purchase info to PurchaseInfoMapper and media entries to MediaMapper.
 * Nested videos are themselves ContentDetail objects and go through this same mapper, so the
 * result is a tree as deep as the video nesting. Each helper creates a fresh child mapper per
 * call, and no mapper keeps state between calls.
 */
package tv.fenlebex.library.managers.vod.mapper;

import java.util.List;

import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.PurchaseInfoDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.model.detail.ContentDetail;
import tv.fenlebex.library.managers.vod.model.detail.MediaItem;
import tv.fenlebex.library.managers.vod.model.detail.PurchaseInfo;

public class ContentDetailsMapper extends AbstractMapper<ContentDetail, VodContentDetailsDto> implements Mapper<ContentDetail, VodContentDetailsDto> {

    // Overridden Methods

    @Override
    public VodContentDetailsDto map(ContentDetail source) {
        // A missing IMDb block gives a null rating and vote count instead of throwing; null videos
        // or medias lists come back as empty lists from mapAll, but the other list fields pass
        // through unchanged, null included.
        return new VodContentDetailsDto(source.getId(),
                source.getTitle(),
                source.getType(),
                source.getAgeRating(),
                source.isFavorite(),
                source.isNew(),
                source.getPoster(),
                source.getBackground(),
                source.getShareLink(),
                source.getDescription(),
                source.getRuntimeInMinutes(),
                source.getYear(),
                source.getReleaseDate(),
                source.getMetascore(),
                source.getTomatoRating(),
                source.getDirectors(),
                source.getCast(),
                source.getWriters(),
                source.getCountries(),
                source.getGenres(),
                source.getUserRating(),
                source.getImdb() != null ? source.getImdb().getRating() : null,
                source.getImdb() != null ? source.getImdb().getTotalVotes() : null,
                source.getContentInfoId(),
                mapPurchaseInfo(source.getPurchaseInfo()),
                mapAll(source.getVideos()),
                mapMediaList(source.getMedias()));
    }

    /**
     * Passes the purchase info straight to PurchaseInfoMapper with no null check, so the content
     * must carry purchase info with validTill set.
     */
    private PurchaseInfoDto mapPurchaseInfo(PurchaseInfo purchaseInfo) {
        PurchaseInfoMapper mapper = new PurchaseInfoMapper();
        return mapper.map(purchaseInfo);
    }

    /**
     * A null media list maps to an empty list, since MediaMapper inherits mapAll.
     */
    private List<MediaDto> mapMediaList(List<MediaItem> mediaItems) {
        MediaMapper mapper = new MediaMapper();
        return mapper.mapAll(mediaItems);
    }
}
