/*
 * Runs SearchProviderImpl against the middleware of a StandInSession that starts logged in. Before
 * each test the search-related settings are pointed at that middleware and the provider's instance
 * is cleared, so getInstance builds one after the settings are put. After each test the settings
 * are blanked, the instance is cleared again and the session stops. The tests cover typed search
 * with video hits, web and film hits per page type, and repeated searches.
 */
package tv.fenlebex.library.managers.search.impl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.model.ContentApi;
import tv.fenlebex.library.managers.content.model.ContentItem;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.content.model.SearchCriteria;
import tv.fenlebex.library.managers.user.StandInSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Search against the stand-in middleware, which also stands in for the video search, the web
 * custom search and the film database; the settings point them at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchProviderImplTest {

    /**
     * Keys blanked in stop; a setting added in start must also be listed here, or it would carry
     * into the next test.
     */
    private static final String[] SETTINGS = {"local.GOOGLE_APIS_ADDRESS", "local.OMDB_API_ADDRESS",
            "local.YOUTUBE_SEARCH_API_KEY", "local.GOOGLE_CUSTOM_SEARCH_API_KEY", "local.GOOGLE_CUSTOM_SEARCH_ENGINE_ID"};

    private StandInSession session;

    private ContentApi search;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        // The video and custom-search calls go to the middleware base, and the film lookups to its
        // /omdb path.
        config.put("local.GOOGLE_APIS_ADDRESS", session.middleware.base());
        config.put("local.OMDB_API_ADDRESS", session.middleware.base() + "/omdb");
        config.put("local.YOUTUBE_SEARCH_API_KEY", "test-key");
        config.put("local.GOOGLE_CUSTOM_SEARCH_API_KEY", "test-key");
        config.put("local.GOOGLE_CUSTOM_SEARCH_ENGINE_ID", "test-engine");
        // The field named "instance" is cleared before getInstance, so the provider is not one
        // made under earlier settings.
        StandInSession.forget(SearchProviderImpl.class, "instance");
        search = SearchProviderImpl.getInstance();
    }

    @After
    public void stop() throws Exception {
        for (String setting : SETTINGS) {
            ConfigurationManagerImpl.getInstance().put(setting, "");
        }
        // Cleared again so the next test does not get a provider tied to this session's address.
        StandInSession.forget(SearchProviderImpl.class, "instance");
        session.stop();
    }

    @Test
    public void searchMiddlewareByTypeAndVideos() throws Exception {
        // LIVE_TV and EPG are asked for, but the hits are checked by their own types, PROGRAM and
        // YOUTUBE, collected into a set.
        List<ContentItem> hits = search.searchContent("news", Arrays.asList(SearchCriteria.NAME),
                new ArrayList<>(Arrays.asList(ContentType.LIVE_TV, ContentType.EPG)));
        Set<ContentType> types = EnumSet.noneOf(ContentType.class);
        for (ContentItem hit : hits) {
            types.add(hit.getType());
        }
        assertTrue(types.contains(ContentType.PROGRAM));
        assertTrue(types.contains(ContentType.YOUTUBE));
        // The provider's profile keeps the query of the last search.
        assertEquals("news", search.getProfile().getQuery());
    }

    @Test
    public void webHitsFromFilmDatabaseAndWebSearch() {
        // A MOVIE page yields exactly one film-database hit, whose text is the database label
        // before the title.
        List<ContentWebResourceHit> film = search.getContentHits("Harbour Lights", PageSourceType.MOVIE);
        assertEquals(1, film.size());
        assertEquals("IMDB: Harbour Lights", film.get(0).getText());

        // A PROGRAM page yields ten hits from the web search.
        assertEquals(10, search.getContentHits("Loop One", PageSourceType.PROGRAM).size());
    }

    @Test
    public void sameSearchAgainGivesEachHitOnce() throws Exception {
        // The same query and criteria twice must give the same count, so hits from the first run
        // are not added again.
        int first = search.searchContent("news", Arrays.asList(SearchCriteria.NAME),
                new ArrayList<>(Arrays.asList(ContentType.LIVE_TV, ContentType.EPG))).size();
        assertEquals(first, search.searchContent("news", Arrays.asList(SearchCriteria.NAME),
                new ArrayList<>(Arrays.asList(ContentType.LIVE_TV, ContentType.EPG))).size());
    }
}
