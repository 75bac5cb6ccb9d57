/*
 * Runs content searches by starting background tasks that each query one source and return one
 * list through a blocking queue, while the calling method waits up to ten seconds per list.
 * getContentHits serves web hits: the MOVIE page type goes to an OMDb-style title lookup, other
 * types to Google Custom Search when its key and engine id are configured, and the last result is
 * kept in memory. searchContent merges the middleware search, run once per requested content type,
 * with an optional YouTube search. Configuration values are read lazily and kept once non-null,
 * and middleware results are written to the shared cache per user profile, where getProfile reads
 * them.
 */
package tv.fenlebex.library.managers.search.impl;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.search.impl.model.MwSearchResponse;
import tv.fenlebex.library.managers.search.impl.model.YoutubeResponseParser;
import tv.fenlebex.library.managers.search.impl.model.YoutubeSearchItem;
import tv.fenlebex.library.managers.search.impl.model.YoutubeSearchResponse;
import tv.fenlebex.library.managers.content.model.CachedSearchResults;
import tv.fenlebex.library.managers.content.model.ContentApi;
import tv.fenlebex.library.managers.content.model.ContentItem;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.content.model.SearchCriteria;
import tv.fenlebex.library.managers.content.model.YoutubeVideo;
import tv.fenlebex.library.managers.content.model.summary.ContentSummary;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.Logger;

/**
 * Content api implementation
 *
 */

public class SearchProviderImpl implements ContentApi {

    /**
     * Holds the result of the last getContentHits call, keyed by query plus page type; a miss
     * clears the map before the new entry is stored, so it holds at most one entry.
     */
    HashMap<String,List<ContentWebResourceHit>> searchCache = new HashMap<>();

    /**
     * Shared instance created by getInstance on its first call; the constructor is private, so
     * this is the only way to obtain the object.
     */
    private static ContentApi instance = null;
    /**
     * Configuration values cached after the first non-null read; a null read is retried on the
     * next call to refreshSession or isReady.
     */
    private String googleApiKey = null;
    private String googleEngineId = null;
    private String youtubeApiKey = null;

    private SearchProviderImpl(){}

    public static ContentApi getInstance(){
        if(instance == null){
            instance = new SearchProviderImpl();
        }
        return instance;
    }


    /**
     * Loads the YouTube key on first use and reports whether YouTube search can run; a null or
     * empty key, or the text "false" in any letter case, disables it.
     */
    @Override
    public boolean refreshSession(){
        if(youtubeApiKey == null) {
            youtubeApiKey = ConfigurationManagerImpl.getInstance().get("local.YOUTUBE_SEARCH_API_KEY", String.class);
        }
        return youtubeApiKey != null && !youtubeApiKey.isEmpty() && !youtubeApiKey.equalsIgnoreCase("false");
    }

    /**
     * Reports whether web search through Google Custom Search can run, loading the API key and
     * engine id lazily; both must be non-null, non-empty and not "false" (any case).
     */
    @Override
    public boolean isReady() {

        // The engine id is only read once the key has passed, so a missing key leaves
        // googleEngineId unloaded.
        if(googleApiKey == null) {
            googleApiKey = ConfigurationManagerImpl.getInstance().get("local.GOOGLE_CUSTOM_SEARCH_API_KEY", String.class);
        }
        if(googleApiKey == null || googleApiKey.isEmpty() || googleApiKey.equalsIgnoreCase("false")){
            return false;
        }

        if(googleEngineId == null) {
            googleEngineId = ConfigurationManagerImpl.getInstance().get("local.GOOGLE_CUSTOM_SEARCH_ENGINE_ID", String.class);
        }
        if(googleEngineId == null || googleEngineId.isEmpty() || googleEngineId.equalsIgnoreCase("false")){
            return false;
        }

        return true;
    }

    /**
     * Returns web hits for a key, waiting up to ten seconds for the background searcher; an empty
     * list is returned and cached if the search is skipped, times out or fails.
     */
    @Override
    public List<ContentWebResourceHit> getContentHits(String key, PageSourceType pageSourceType) {

        // search in hash map
        String cacheKey = key+"_"+pageSourceType;
        // A repeat of the same key and type, e.g. "Alien_MOVIE" twice in a row, returns the stored
        // list without a new request.
        if(searchCache.containsKey(cacheKey)){
            Logger.debug("SearchProvider", "Returning previous Google search response");
            return searchCache.get(cacheKey);
        }
        // Clearing on every miss keeps only the newest query, so alternating between two keys
        // triggers a new search each time.
        searchCache.clear();

        // new search
        List<ContentWebResourceHit> hits = new ArrayList<>();
        boolean searchExecuted = true;
        // Capacity one suffices because each searcher puts a single list on the queue.
        BlockingQueue<List<ContentWebResourceHit>> queue = new ArrayBlockingQueue<>(1);
        Logger.debug("SearchProvider", "Google search initiated for string "+key+" and type "+pageSourceType+" ...");
        try{
            switch (pageSourceType){
                case MOVIE:
                    // The key is URL-encoded here because ImdbSearcher inserts it into its URL
                    // unchanged.
                    String query = URLEncoder.encode(key, "UTF-8");
                    new ImdbSearcher(query, queue).execute("");
                    break;
                default:
                    if(isReady()){
                        new GoogleSearcher(googleEngineId, googleApiKey, key, queue).execute("");
                    } else {
                        // Without Google configuration nothing is started, so the poll below is
                        // skipped instead of waiting out its ten seconds.
                        searchExecuted = false;
                    }
                    break;
            }
            if (searchExecuted) {
                try {
                    // poll returns null after ten seconds with no list, which leaves hits empty.
                    List<ContentWebResourceHit> result = queue.poll(10L, TimeUnit.SECONDS);
                    if(result != null) {
                        hits.addAll(result);
                    }
                }
                catch (InterruptedException e) {
                    Logger.error("SearchProvider", e);
                }
            }
        } catch (Exception e){
            Logger.error("SearchProvider", e);
        }

        Logger.debug("SearchProvider", "Google search returns hit count: "+hits.size());
        // Even an empty result is stored, so the same key is not searched again until another key
        // clears the map.
        searchCache.put(cacheKey, hits);
        return hits;
    }

    /**
     * Runs the middleware search and, when a YouTube key is configured, a YouTube search in
     * parallel, then appends the lists in the order they arrive; synchronized so calls do not
     * share the result queue at the same time.
     */
    @Override
    public synchronized List<ContentItem> searchContent(String query, List<SearchCriteria> criteria, ArrayList<ContentType> types) throws RestApiException, NoUserLoggedInException {

        // A null or empty query returns an empty list without starting any task.
        if(StringUtils.isEmpty(query)){
            return new ArrayList<>();
        }

        // Capacity two fits one list from each of the two searchers.
        BlockingQueue<List<ContentItem>> queue = new ArrayBlockingQueue<>(2);
        MwSearcher mwSearcher = new MwSearcher(query, criteria, types, queue);
        boolean youtubeApiReady = refreshSession();
        // Number of lists to wait for: 1 for the middleware search alone, 2 when YouTube also
        // runs.
        int resultSize = 1;
        YoutubeSearcher youtubeSearcher = null;
        if(youtubeApiReady) {
            resultSize = 2;
            youtubeSearcher = new YoutubeSearcher(query, queue, youtubeApiKey);
        }

        ArrayList<List<ContentItem>> result = new ArrayList<>();
        mwSearcher.execute("");

        if(youtubeSearcher != null){
            youtubeSearcher.execute("");
        }

        // Each poll waits up to ten seconds; a timeout adds null, which still counts toward
        // resultSize and is skipped below, so two timeouts end the wait after about twenty
        // seconds. An interrupt adds nothing and the loop polls again.
        while(result.size() < resultSize){
            try {
                result.add(queue.poll(10L, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Logger.error("SearchProvider", e);
                Logger.error("SearchProvider", e);
            }
        }

        List<ContentItem> allResults = new ArrayList<>();
        for (List<ContentItem> item : result) {
            if(item != null) {
                allResults.addAll(item);
            }
        }
        return allResults;
    }

    /**
     * Returns the search results cached for the logged-in user's profile id, the same entry
     * MwSearcher writes after each search.
     */
    @Override
    public CachedSearchResults getProfile() throws NoUserLoggedInException {

        String searchKey = String.valueOf(UserManager.getInstance().getLoggedInUser().getProfileId());
        return CacheManagerImpl.getInstance().get(CacheKey.SEARCH_RESULTS, searchKey, CachedSearchResults.class);
    }

    /**
     * Joins the middleware address with the configured search path and fills the {regionId} and
     * {userId} placeholders from the profile, e.g. a path ".../{regionId}/{userId}" with region 3
     * and profile 42 becomes ".../3/42".
     */
    private String buildSearchUrl(UserProfile userProfile) {

        final ConfigurationApi configurationApi = ConfigurationManagerImpl.getInstance();
        final String userId = String.valueOf(userProfile.getProfileId());
        String url = configurationApi.get("local.MIDDLEWARE_ADDRESS", String.class) +
                        configurationApi.get("local.SEARCH_URL",String.class);

        return url.replace("{regionId}", String.valueOf(userProfile.getRegionId()))
                .replace("{userId}", userId);

	}

    /**
     * Compares criteria lists regardless of order: two nulls match, one null does not, and [NAME,
     * GENRE] matches [GENRE, NAME]. Sizes must be equal and each list must contain the other, so
     * repeat counts are not compared.
     */
    private boolean sameCriteria(List<SearchCriteria> request, List<SearchCriteria> cache)
    {
        if (request == null && cache == null)
            return true;
        if (request == null)
            return false;
        if (cache == null)
            return false;

        //If they are equal, don't have to compare element wise anymore
        if (request.equals(cache))
            return true;

        if (request.size() != cache.size())
            return false;

        return request.containsAll(cache) && cache.containsAll( request );
    }

	/**
	 * Requests the search results for one content type from the middleware URL built for the
	 * user's profile.
	 */
	private RestResponse<List<ContentSummary>> fetchMwResults(UserProfile userProfile, RequestParams params) throws RestApiException {
        final String url = buildSearchUrl(userProfile);
		return OkHttpRestApi.getInstance().getList(MwSearchResponse.class, url, params);
	}

	/**
	 * Builds the base request: the query text and the content type's enum name as search_type.
	 */
	private RequestParams buildMwRequest(String query, ContentType contentType) {
        // build parameters
        RequestParams params = new RequestParams();
        params.put("query", query);
        params.put("search_type", contentType.name());
        return params;
	}

    /**
     * Splits results into movies, upcoming programs and other programs, then orders the groups by
     * the first requested type; e.g. for LIVE_TV first the order is upcoming, airing, movies,
     * otherwise airing, upcoming, movies. Order inside each group is kept.
     */
    private ArrayList<ContentItem> sortResults(ArrayList<ContentType> type, ArrayList<ContentItem> results){

        ArrayList<ContentItem> sorted = new ArrayList<>();
        ArrayList<ContentItem> television = new ArrayList<>();
        ArrayList<ContentItem> movies = new ArrayList<>();
        ArrayList<ContentItem> notStartedYet = new ArrayList<>();

        for(ContentItem item : results){
            if(item.getType() == ContentType.MOVIE){
                movies.add(item);
            }  else if(item.getProgram().isUpcoming()){
                notStartedYet.add(item);
            }  else {
                television.add(item);
            }
        }
        // sort items to groups
        if(type != null && type.get(0) == ContentType.LIVE_TV) {
            // in livetv use: 1. upcoming, 2. watchable, 3. movies
            sorted.addAll(notStartedYet);
            sorted.addAll(television);
            sorted.addAll(movies);
        } else {
            // in movie use: 1. watchable, 2. upcoming 3. movies
            sorted.addAll(television);
            sorted.addAll(notStartedYet);
            sorted.addAll(movies);
        }
        return sorted;
    }

    /**
     * Converts middleware summaries into ContentItems; only MOVIE and PROGRAM summaries are kept,
     * other types fall through the switch and are dropped. Null or empty input gives an empty
     * list.
     */
    private ArrayList<ContentItem> toSearchResults(List<ContentSummary> response) {

        ArrayList<ContentItem> list = new ArrayList<>();

        if (response != null && response.size() > 0) {
            for (int y = 0; y < response.size(); ++y) {
                ContentSummary summary = response.get(y);
                // find type

                switch (summary.getType()) {
                    case MOVIE:
                        list.add(new ContentItem(summary.getContentInfo()));
                        break;
                    case PROGRAM:
                        // A program summary may carry its data in either the program or the live
                        // TV field; the program field is tried first.
                        Program program = summary.getProgram();
                        if(program == null) {
                            program = summary.getLiveTv();
                        }
                        // Channel lookup failures are logged but do not drop the program; if both
                        // fields were null the call fails here, is logged, and the item is skipped
                        // below.
                        try {
                            // append channel info
                            program.setChannel(ChannelManagerImpl.getInstance().getChannel(program.getChannelId()));
                        } catch (Exception e){
                            Logger.error("SearchProvider", e);
                        }
                        if(program != null) {
                            list.add(new ContentItem(program));
                        }
                        break;
                }
            }
        }
        return list;
    }

    /**
     * Background task querying the YouTube Data API search endpoint for up to 18 videos and
     * putting one list of ContentItems on the shared queue.
     */
    class YoutubeSearcher extends AsyncTask<String, Void, String> {

        private String query = null;
        private BlockingQueue<List<ContentItem>> resultQueue;
        private String apiKey;

        public YoutubeSearcher(String query, BlockingQueue<List<ContentItem>> resultQueue, String apiKey) {
            this.query = query;
            this.resultQueue = resultQueue;
            this.apiKey = apiKey;
        }

        @Override
        protected String doInBackground(String... params) {
            // build parameters
            String url = null;
            try {
                // The query is URL-encoded; the API key is appended as given. If encoding fails
                // url stays null and no request is made.
                url = ConfigurationManagerImpl.getInstance().get("local.GOOGLE_APIS_ADDRESS", String.class) + "/youtube/v3/search?part=snippet&q=" + URLEncoder.encode(query, "UTF-8")
                        + "&type=video&key=" + apiKey + "&maxResults=18";
            } catch (UnsupportedEncodingException e) {
                Logger.error("YoutubeSearcher", e);
            }

            // run search always
            List<ContentItem> list = new ArrayList<>();
            YoutubeSearchResponse response = null;

            Logger.debug("YoutubeSearcher", "Initiating youtube search with query: "+query);

            // With no usable URL, or on a fetch error, the empty list is still queued so
            // searchContent does not wait for its timeout.
            if(url != null && !url.isEmpty()) {
                // run query and parse response
                boolean hitError = false;
                String responseText = null;
                try {
                    RestResponse2 rs = OkHttpRestApi.getInstance().fetchUrl(url);
                    responseText = rs.getBody();
                } catch (RestApiException e) {
                    Logger.error("YoutubeSearcher", e);
                    hitError = true;
                }

                if (!hitError) {
                    // An unparsable or empty response leaves the list empty rather than failing
                    // the search.
                    response  = YoutubeResponseParser.parse(responseText);
                    // build youtube items
                    // format to ContentItems
                    if (response != null && response.getItems() != null && (response.getItems().size() > 0)) {
                        Logger.debug("YoutubeSearcher", "Youtube search hit count: "+response.getItems().size());
                        ArrayList<YoutubeSearchItem> responseItems = response.getItems();
                        for (int y = 0; y < responseItems.size(); ++y) {
                            YoutubeVideo video = new YoutubeVideo();
                            YoutubeSearchItem ri = responseItems.get(y);
                            video.setTitle(ri.getSnippet().getTitle());
                            video.setDescription(ri.getSnippet().getDescription());
                            // Uses the default-size thumbnail of each video as its image.
                            video.setImageUrl(ri.getSnippet().getThumbnails().getDefault().getUrl());
                            video.setId(ri.getId().getVideoId());
                            video.setPublishDate(ri.getSnippet().getPublishDate());
                            list.add(new ContentItem(video));
                        }
                    }
                } else {
                    Logger.error("YoutubeSearcher","Youtube search returned errors!");
                }
            }

            // end
            resultQueue.add(list);
            return null;
        }
    }

    /**
     * Background task doing a single title lookup against the configured OMDb address and
     * returning at most one web hit.
     */
    class ImdbSearcher extends AsyncTask<String, Void, String> {

        private String url = null;
        private BlockingQueue<List<ContentWebResourceHit>> resultQueue;

        public ImdbSearcher(String key, BlockingQueue<List<ContentWebResourceHit>> resultQueue) {
            // build url
            url = ConfigurationManagerImpl.getInstance().get("local.OMDB_API_ADDRESS", String.class) + "/?t="+key+"&y=&plot=short&r=json";
            this.resultQueue = resultQueue;
        }

        @Override
        protected String doInBackground(String... params) {

            List<ContentWebResourceHit> result = new ArrayList<>();
            String responseText = null;

            if(url != null && !url.isEmpty()){
                Logger.debug("ImdbSearcher", "Initiating IMDB search with query: "+url);

                // url query
                try {
                    RestResponse2 rs = OkHttpRestApi.getInstance().fetchUrl(url);
                    responseText = rs.getBody();
                } catch (RestApiException e) {
                    Logger.error("ImdbSearcher", e);
                }

                // read response
                if (responseText == null) {
                    // ERROR
                    Logger.error("ImdbSearcher", "IMDB search ERROR 1");
                    // A failed fetch queues the empty list so the waiting caller returns promptly.
                    resultQueue.add(result);
                    return null;

                } else {
                    JsonParser parser = new JsonParser();
                    JsonObject res = parser.parse(responseText).getAsJsonObject();

                    // A missing Response field or one containing "False" means no title matched;
                    // an empty list is queued.
                    if (res.get("Response") == null || res.get("Response").getAsString().contains("False")) {
                        Logger.error("ImdbSearcher", "Movie on IMDB not found ");
                        resultQueue.add(result);
                        return null;
                    } else {
                        String title = "IMDB: "+res.get("Title").getAsString();
                        String link = "http://www.imdb.com/title/" + res.get("imdbID").getAsString() + "/";
                        String image = res.get("Poster").getAsString();
                        ContentWebResourceHit.HitType hitType = ContentWebResourceHit.HitType.WEB_PAGE;
                        result.add(new ContentWebResourceHit(link, title, image, hitType));
                    }
                }
            }

            // end
            Collections.shuffle(result);
            resultQueue.add(result);
            return null;
        }
    }

    /**
     * Background task querying Google Custom Search for up to ten results and putting one shuffled
     * list of web hits on the queue.
     */
    class GoogleSearcher extends AsyncTask<String, Void, String> {

        private String query = null;
        private BlockingQueue<List<ContentWebResourceHit>> resultQueue;
        private String apiKey;
        private String engineId;

        public GoogleSearcher(String engineId, String apiKey, String query, BlockingQueue<List<ContentWebResourceHit>> resultQueue) {
            this.resultQueue = resultQueue;
            this.query = query;
            this.engineId = engineId;
            this.apiKey = apiKey;
        }

        @Override
        protected String doInBackground(String... params) {

            List<ContentWebResourceHit> list = new ArrayList<>();

            // A null or empty query skips the request but still queues an empty list.
            if(query != null && !query.isEmpty()) {
                Logger.debug("GoogleSearcher", "Initiating google search with query: "+query);
                String responseText = null;

                // url query
                RestResponse2 response = null;
                boolean hitError = false;
                try {
                    // Query, engine id and key are each URL-encoded; num=10 and safe=high limit
                    // and filter results, and the fields filter reduces each item to its
                    // thumbnail, link and title.
                    String searchUrl = ConfigurationManagerImpl.getInstance().get("local.GOOGLE_APIS_ADDRESS", String.class) + "/customsearch/v1?q=" + URLEncoder.encode(query, "UTF-8")
                            + "&cx=" + URLEncoder.encode(engineId, "UTF-8")
                            + "&num=10&safe=high&fields=items(image%2FthumbnailLink%2Clink%2Ctitle)&key="
                            + URLEncoder.encode(apiKey, "UTF-8");
                    response = OkHttpRestApi.getInstance().fetchUrl(searchUrl);
                    responseText = response.getBody();
                } catch (RestApiException | UnsupportedEncodingException e) {
                    Logger.error("GoogleSearcher", e);
                    hitError = true;
                }

                // read response
                if (!hitError) {
                    // Any status other than 200 is logged and leaves the list empty.
                    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                        // ERROR
                        Logger.error("GoogleSearcher", "Google search ERROR 2");
                    } else {
                        JsonParser parser = new JsonParser();
                        JsonObject res = parser.parse(responseText).getAsJsonObject();
                        // A response with no items array, e.g. when nothing matched, gives an
                        // empty list.
                        JsonArray items = res.getAsJsonArray("items");
                        if (items != null) {
                            for (int y = 0, ii = items.size(); y < ii; ++y) {
                                JsonObject child = items.get(y).getAsJsonObject();

                                // pick data
                                String link = child.get("link").getAsString();
                                ContentWebResourceHit.HitType hitType = ContentWebResourceHit.HitType.WEB_PAGE;
                                // The hit type is chosen by substring of the link: youtube first,
                                // then imdb, otherwise a plain web page.
                                if (link.contains("www.youtube.com")) {
                                    hitType = ContentWebResourceHit.HitType.YOUTUBE_VIDEO;
                                } else if (link.contains("www.imdb.com")) {
                                    hitType = ContentWebResourceHit.HitType.IMDB_PAGE;
                                }
                                // Titles arrive HTML-escaped, so "Tom &amp; Jerry" becomes "Tom &
                                // Jerry"; the image is left null even though thumbnails are
                                // requested.
                                String title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(child.get("title").getAsString());
                                String image = null;
                                list.add(new ContentWebResourceHit(link, title, image, hitType));
                            }
                        }
                    }
                }
            }

            // end
            Collections.shuffle(list);
            resultQueue.add(list);
            return null;
        }
    }

    /**
     * Background task running the middleware search once per requested content type, caching the
     * combined list for the user's profile and queuing it sorted by sortResults.
     */
    class MwSearcher extends AsyncTask<String, Void, String> {

        private String query = null;
        private List<SearchCriteria> criteria = null;
        private ArrayList<ContentType> types;
        private BlockingQueue<List<ContentItem>> resultQueue;

        public MwSearcher(String query, List<SearchCriteria> criteria, ArrayList<ContentType> types, BlockingQueue<List<ContentItem>> resultQueue) {
            this.query = query;
            this.criteria = criteria;
            this.types = types;
            this.resultQueue = resultQueue;
        }

        @Override
        protected String doInBackground(String... params) {

            //If all criteria are selected it's equal to null
            if(criteria.contains(SearchCriteria.CAST) && criteria.contains(SearchCriteria.DESCRIPTION) && criteria.contains(SearchCriteria.GENRE) && criteria.contains(SearchCriteria.NAME)) {
                criteria = null;
            }

            UserProfile userProfile = null;
            try {
                userProfile = UserManager.getInstance().getLoggedInUser();
            } catch (NoUserLoggedInException e) {
                Logger.error("MwSearcher", e);
                // Without a logged-in user an empty list is queued so searchContent is not left
                // waiting.
                resultQueue.add(new ArrayList<ContentItem>());
                return null;
            }
            String searchKey = String.valueOf(userProfile.getProfileId());
            CachedSearchResults cachedSearchResults = CacheManagerImpl.getInstance().get(CacheKey.SEARCH_RESULTS, searchKey, CachedSearchResults.class);

            List<ContentItem> list = new ArrayList<>();
            List<ContentItem> listFromCache = new ArrayList<>();
            // A cached run with the same query and criteria is read, but the list is rebuilt from
            // fresh hits and stored back, so repeated searches do not repeat hits.
            if (cachedSearchResults != null && cachedSearchResults.getQuery().equals(query)
                    && sameCriteria(criteria, cachedSearchResults.getCriteria())) {

                //Previous search hits are replaced by current search hits
                listFromCache = cachedSearchResults.getResults();
                list = new ArrayList<>();
            }


            // One request per content type; results accumulate in list in type order before
            // sorting.
            for (ContentType contentType : types) {
                RequestParams request = buildMwRequest(query, contentType);

                if(types != null && criteria != null && criteria.size() > 0) {
                    // build criteria param
                    final String criteriaText = StringUtils.join(criteria, ",").replaceAll(" ", "");
                    request.put("search_criteria", criteriaText);
                }

                try {
                    RestResponse<List<ContentSummary>> response = fetchMwResults(userProfile, request);
                    List<ContentSummary> results = response.getData();
                    ArrayList<ContentItem> resultItems = toSearchResults(results);
                    list.addAll(resultItems);
                } catch (RestApiException e){
                    Logger.error("MwSearcher", e);
                }

                // The cache is rewritten after each type with the list so far, so the last write
                // holds all types.
                cachedSearchResults = new CachedSearchResults(query, criteria, list);
                CacheManagerImpl.getInstance().put(CacheKey.SEARCH_RESULTS, searchKey, cachedSearchResults);

            }

            if(list != null) {
                Logger.debug("MwSearcher", "MW search hit count: "+list.size());
                // The list is queued after sorting by the first requested type.
                resultQueue.add(sortResults(types, (ArrayList<ContentItem>)list));
            } else {
                Logger.debug("MwSearcher", "MW search hit count: null");
                resultQueue.add(new ArrayList<ContentItem>());
            }
            return null;
        }
    }
}
