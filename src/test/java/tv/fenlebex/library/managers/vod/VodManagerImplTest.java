/*
 * Browses the VOD service of a logged-in app from the category list down to one content's details,
 * inside a single offMain call. It finds category c1, takes its first subcategory, and finds the
 * content titled Harbour Lights there. Its details must carry the same title and a non-empty media
 * list.
 */
package tv.fenlebex.library.managers.vod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** VOD over GraphQL: the library's categories, a category's contents and a content's details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VodManagerImplTest {

    @Test
    public void browsesLibraryToContentDetails() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        LoggedInApp.offMain(() -> {
            check(app);
            return null;
        });
    }

    private void check(LoggedInApp app) throws Exception {
        // the operator's order of the library: the recommendations, then the store's categories
        ConfigurationManagerImpl.getInstance().put("local.VOD_CATEGORIES_ORDER", Arrays.asList("recommended", "store-categories"));
        // the player manager gives VOD its protocols, as when the app's video screen is up
        MediaPlayerManager.getInstance();
        // The service is obtained only after the category order is put and the player manager
        // exists, which the comments above tie to what VOD returns.
        VodService vod = VodManagerImpl.getInstance();

        VodCategoryDto films = null;
        // The loop keeps the last category with id c1; if there is none, films stays null and the
        // next line fails with NullPointerException rather than an assertion.
        for (VodCategoryDto category : vod.getCategories()) {
            if (category.getId().equals("c1")) {
                films = category;
            }
        }
        assertEquals("Films", films.getName());
        VodCategoryDto drama = films.getSubCategories().get(0);
        // The first subcategory's parent id must point back to c1.
        assertEquals("c1", drama.getParentId());

        List<VodContentDto> contents = vod.getContentsForCategory(drama.getId());
        VodContentDto harbour = null;
        for (VodContentDto content : contents) {
            if (content.getTitle().equals("Harbour Lights")) {
                harbour = content;
            }
        }
        // Details are requested with both the content id and the id of the category it was listed
        // under.
        VodContentDetailsDto details = vod.getContentDetailsFor(harbour.getId(), drama.getId());
        assertEquals("Harbour Lights", details.getTitle());
        assertTrue(!details.getMediaList().isEmpty());
    }
}
