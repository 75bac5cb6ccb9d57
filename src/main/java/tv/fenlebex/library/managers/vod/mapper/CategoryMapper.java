/*
 * Converts a category tree into VodCategoryDto objects, copying the scalar fields and calling its
 * own mapAll on the subcategories so each level recurses down to the leaves.
 */
package tv.fenlebex.library.managers.vod.mapper;

import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.model.response.VodCategory;

public class CategoryMapper extends AbstractMapper<VodCategory, VodCategoryDto> implements Mapper<VodCategory, VodCategoryDto> {

    // Overridden Methods

    @Override
    public VodCategoryDto map(VodCategory source) {
        // Null subcategories become an empty list through mapAll, which is where the recursion
        // stops.
        return new VodCategoryDto(source.getId(),
                source.getTitle(),
                source.getTag(),
                source.getPoster(),
                source.getAgeRating(),
                source.isLeaf(),
                mapAll(source.getSubcategories()));
    }

}
