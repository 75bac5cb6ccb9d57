/*
 * Turns one VOD category into the list of content summaries it carries by handing the category's
 * content list to a fresh ContentMapper, so mapAll over several categories yields one summary list
 * per category.
 */
package tv.fenlebex.library.managers.vod.mapper;

import java.util.List;

import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.detail.ContentDetail;
import tv.fenlebex.library.managers.vod.model.response.VodCategory;

public class CategoryContentsMapper extends AbstractMapper<VodCategory, List<VodContentDto>> implements Mapper<VodCategory, List<VodContentDto>> {

    // Overridden Methods

    @Override
    public List<VodContentDto> map(VodCategory source) {
        // The category must have a content connection, since a null getContentConnection() throws
        // here; a connection whose contents list is null still yields an empty list through
        // mapAll.
        return mapContents(source.getContentConnection().getContents());
    }

    private List<VodContentDto> mapContents(List<ContentDetail> contentDetails) {
        ContentMapper mapper = new ContentMapper();
        return mapper.mapAll(contentDetails);
    }
}
