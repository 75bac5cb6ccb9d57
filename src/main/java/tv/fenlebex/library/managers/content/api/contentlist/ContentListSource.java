/*
 * Supplies a list of content items; fetching may fail with RestApiException or
 * NoUserLoggedInException.
 */
package tv.fenlebex.library.managers.content.api.contentlist;

import java.util.List;

import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface ContentListSource {

    List<ContentItem> getContentList() throws RestApiException, NoUserLoggedInException;

}
