/*
 * Checks bookmark handling for one movie media with a session that starts logged in before each
 * test and stops after it. The first test adds a USER bookmark at offset 600 and reads it back,
 * both for that content and across all movies. It then deletes the bookmark by the same media,
 * type, offset and kind and expects the content's list to be empty. The second test expects a
 * SYSTEM bookmark at offset 5 to be refused with InvalidParameterException.
 */
package tv.fenlebex.library.managers.bookmark.impl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.InvalidParameterException;
import java.util.List;

import tv.fenlebex.library.managers.bookmark.api.BookmarkManager;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.user.StandInSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bookmarks of a movie against the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkManagerImplTest {

    /** The first media of the seed's first title. */
    private static final String MEDIA = "v1-m1";

    private StandInSession session;

    private BookmarkManager bookmarks;

    @Before
    public void start() throws Exception {
        // The session is started before the manager singleton is fetched, so every call below runs
        // with a logged-in user.
        session = StandInSession.startLoggedIn();
        bookmarks = BookmarkManagerImpl.getInstance();
    }

    @After
    public void stop() throws Exception {
        // Each test gets a fresh session, because the session opened in start is closed here even
        // when the test fails.
        session.stop();
    }

    @Test
    public void addListAndDeleteAMovieBookmark() throws Exception {
        Bookmark added = bookmarks.addBookmark(MEDIA, MediaType2.MOVIE, 600, BookmarkCallback.USER);
        assertEquals(600, added.getOffset());

        List<Bookmark> listed = bookmarks.getBookmarksForContent(MEDIA, MediaType2.MOVIE);
        // A size of exactly one holds only if the session begins with no bookmark on this media.
        assertEquals(1, listed.size());
        assertEquals(BookmarkCallback.USER, listed.get(0).getType());
        assertEquals(1, bookmarks.getBookmarks(MediaType2.MOVIE).size());

        // The delete repeats offset 600 and kind USER from the add, and the emptiness check below
        // shows that these values were enough to find the bookmark.
        bookmarks.deleteBookmark(MEDIA, MediaType2.MOVIE, 600, BookmarkCallback.USER);
        assertTrue(bookmarks.getBookmarksForContent(MEDIA, MediaType2.MOVIE).isEmpty());
    }

    @Test(expected = InvalidParameterException.class)
    public void bookmarkNearTheStartIsRefused() throws Exception {
        // The test passes only if this exact java.security exception is thrown. An offset of 5 is
        // taken as too near the start.
        bookmarks.addBookmark(MEDIA, MediaType2.MOVIE, 5, BookmarkCallback.SYSTEM);
    }
}
