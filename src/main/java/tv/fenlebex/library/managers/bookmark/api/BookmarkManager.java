/*
 * Declares the bookmark calls of the logged-in user, each of which can fail with RestApiException
 * or NoUserLoggedInException; content is named by its uid and a MediaType2, and a bookmark is also
 * picked out by its offset and who set it.
 */
package tv.fenlebex.library.managers.bookmark.api;

import java.security.InvalidParameterException;
import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Bookmarks of movies and recordings of the logged-in user.
 */
public interface BookmarkManager {

    List<Bookmark> getBookmarks(MediaType2 type) throws RestApiException, NoUserLoggedInException;

    List<Bookmark> getBookmarksForContent(String contentUid, MediaType2 type) throws RestApiException, NoUserLoggedInException;

    /**
     * Also throws InvalidParameterException, from java.security, for parameters it rejects.
     */
    Bookmark addBookmark(String contentUid, MediaType2 type, int offset, BookmarkCallback bookmarkCallback)
            throws RestApiException, NoUserLoggedInException, InvalidParameterException;

    /**
     * Names the bookmark by the same four arguments addBookmark takes, but returns nothing.
     */
    void deleteBookmark(String contentUid, MediaType2 type, int offset, BookmarkCallback bookmarkCallback)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException;
}
