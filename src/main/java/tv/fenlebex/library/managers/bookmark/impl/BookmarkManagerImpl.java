/*
 * Reads, adds and deletes the logged-in user's bookmarks on a remote middleware over REST, through
 * one lazily created instance. Each public method first gets the logged-in user from UserManager.
 * It then builds a URL from the configured middleware address and a per-type path template,
 * filling in region, profile, content and offset placeholders. Reads take every page of results
 * through OkHttpRestApi. Writes post or delete with the device uid and a bookmark kind, then
 * dispatch an added or deleted event on the EventBus. Recordings use their own URL templates, and
 * every other media type shares the media ones.
 */
package tv.fenlebex.library.managers.bookmark.impl;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.List;

import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.bookmark.api.BookmarkManager;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.model.BookmarkResponse;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.BookmarkDeletedEvent;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class BookmarkManagerImpl implements BookmarkManager {

    /**
     * Created on the first call to init() or getInstance(); both leave an existing instance in
     * place.
     */
    private static BookmarkManager instance;

    private BookmarkManagerImpl() {

    }

    /**
     * Initialize current instance
     */
    public static void init() {
        if (instance == null) {
            instance = new BookmarkManagerImpl();
        }
    }

    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManagerImpl();
        }

        return instance;
    }

    @Override
    public List<Bookmark> getBookmarks(MediaType2 type)
            throws RestApiException, NoUserLoggedInException {

        // The user's region and profile ids fill the URL template, so this lookup has to come
        // before the URL is built.
        final UserProfile user = UserManager.getInstance().getLoggedInUser();

        String url;
        // Only RECORDING takes the recording template; every other type, null included, falls to
        // the media template.
        if (type == MediaType2.RECORDING) {
            url = buildUrl(user, "local.RECORDING_BOOKMARKS_URL");
        } else {
            url = buildUrl(user, "local.MEDIA_BOOKMARKS_URL");
        }

        return fetchBookmarks(url);
    }

    /**
     * Fetch all remote bookmarks from the given bookmark api url
     *
     * @return current bookmarks
     */
    private List<Bookmark> fetchBookmarks(String url) throws RestApiException {

        final RequestParams requestParams = new RequestParams();
        // Asks for pages of 100 and returns the data of the response that getAllPages builds from
        // them.
        requestParams.put("page_size", 100);

        return OkHttpRestApi.getInstance().<List<Bookmark>>getAllPages(
                new BookmarkResponse(), BookmarkResponse.class, url, requestParams, true)
                .getData();
    }

    @Override
    public List<Bookmark> getBookmarksForContent(
            final String contentUid,
            MediaType2 type) throws RestApiException, NoUserLoggedInException {
        final UserProfile user = UserManager.getInstance().getLoggedInUser();

        String url;
        if (type == MediaType2.RECORDING) {
            url = buildItemUrl(user, "local.RECORDING_BOOKMARK_URL", contentUid);
        } else {
            url = buildItemUrl(user, "local.MEDIA_BOOKMARK_URL", contentUid);
        }

        // The item URL already names the content, yet the result is filtered again, so only
        // bookmarks whose content uid equals the argument exactly are returned.
        return CollectionUtils.filter(fetchBookmarks(url), new Predicate<Bookmark>() {
            @Override
            public boolean apply(Bookmark value) {
                return value.getContentUid().equals(contentUid);
            }
        });
    }

    @Override
    public Bookmark addBookmark(String contentUid, MediaType2 type, int offset,
                                BookmarkCallback bookmarkCallback)
            throws RestApiException, NoUserLoggedInException, InvalidParameterException {

        // Offsets of 5 or less are refused before any network call: offset 5 throws
        // InvalidParameterException, while offset 6 goes on to the request.
        if (offset <= 5) {
            Logger.info("BookmarkManager",
                    String.format("Wont set bookmark since it's offset is too near to start... (offet = %d)",
                            offset));
            throw new InvalidParameterException(
                    String.format("offset is too near to start... (offet = %d)", offset));
        }

        final UserProfile user = UserManager.getInstance().getLoggedInUser();
        // The URL comes from the *_BOOKMARK_DELETE_URL templates, the same address deleteBookmark
        // builds, with the content uid and offset filled in.
        String url = buildDeleteUrl(user, contentUid, type, offset);

        final RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        params.put("bookmark_type", toBookmarkTypeParam(bookmarkCallback));

        final RestResponse2 restResponse = OkHttpRestApi.getInstance().post2(url, params);
        // Only HTTP 201 Created counts as success; a null response or any other status, 200
        // included, ends in RestApiException and no event is dispatched.
        if (restResponse != null && restResponse.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
            // The returned bookmark is built locally from the arguments and the current time, not
            // read from the response body.
            Bookmark bookmark = new Bookmark(bookmarkCallback, contentUid, offset, DateUtils3.now());

            EventBus.getInstance()
                    .dispatch(ManagerEvent.BOOKMARK_ADDED, new BookmarkAddedEvent(bookmark));

            return bookmark;
        } else {
            throw new RestApiException(new Exception("Returned bookmark null!"));
        }
    }

    /**
     * SYSTEM maps to AUTO; every other value, null included, maps to MANUAL.
     */
    private String toBookmarkTypeParam(BookmarkCallback from) {
        return from == BookmarkCallback.SYSTEM ? "AUTO" : "MANUAL";
    }

    @Override
    public void deleteBookmark(String contentUid, MediaType2 type, int offset,
                               BookmarkCallback bookmarkCallback)
            throws RestApiException, NoUserLoggedInException, ContentNotFoundException {

        final UserProfile user = UserManager.getInstance().getLoggedInUser();
        String url = buildDeleteUrl(user, contentUid, type, offset);

        final RequestParams params = new RequestParams();
        params.put("device_uid", DeviceManagerImpl.getInstance().getDeviceUid());
        params.put("bookmark_type", toBookmarkTypeParam(bookmarkCallback));

        // The response is not inspected: once delete2 returns without throwing, the deleted event
        // is dispatched.
        OkHttpRestApi.getInstance().delete2(url, params);

        EventBus.getInstance().dispatch(ManagerEvent.BOOKMARK_DELETED,
                new BookmarkDeletedEvent(contentUid, offset));
    }

    /**
     * Build bookmark api url for a given user
     *
     * @param user      given user
     * @param urlTypeId bookmark url type id
     * @return bookmark api url
     */
    private String buildUrl(UserProfile user, String urlTypeId) {

        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        url += config.get(urlTypeId, String.class);

        final int regionId = user.getRegionId();
        final long profileId = user.getProfileId();
        // String.replace swaps every occurrence. For example, address "A" plus
        // "/r/{regionId}/u/{userId}" with region 3 and profile 42 gives "A/r/3/u/42".
        url = url.replace("{regionId}", String.valueOf(regionId));
        url = url.replace("{userId}", String.valueOf(profileId));

        return url;
    }

    private static String buildItemUrl(UserProfile user, String urlType, String contentUid) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        url += config.get(urlType, String.class);

        // The content placeholder is chosen by the key text itself: only
        // local.RECORDING_BOOKMARK_URL uses {recordingId}, and any other key gets
        // {contentMediaId}.
        final String pattern = urlType.equals("local.RECORDING_BOOKMARK_URL") ?
                "{recordingId}" : "{contentMediaId}";

        final int regionId = user.getRegionId();
        final long profileId = user.getProfileId();
        url = url
                .replace("{regionId}", String.valueOf(regionId))
                .replace("{userId}", String.valueOf(profileId))
                .replace(pattern, contentUid);

        return url;
    }

    private static String buildDeleteUrl(UserProfile user, String contentUid, MediaType2 type,
                                         long offset) {
        // Both the template key and the placeholder follow the media type, so a recording uid
        // lands in {recordingId} and any other uid in {contentMediaId}.
        final String urlType = type == MediaType2.RECORDING ? "local.RECORDING_BOOKMARK_DELETE_URL" :
                "local.MEDIA_BOOKMARK_DELETE_URL";

        final String pattern =
                type == MediaType2.RECORDING ? "{recordingId}" : "{contentMediaId}";

        ConfigurationApi config = ConfigurationManagerImpl.getInstance();

        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        url += config.get(urlType, String.class);

        final int regionId = user.getRegionId();
        final long profileId = user.getProfileId();
        // For example, template "A/{regionId}/{userId}/{recordingId}/{offset}" with region 3,
        // profile 42, uid r7 and offset 120 becomes "A/3/42/r7/120".
        url = url
                .replace("{regionId}", String.valueOf(regionId))
                .replace("{userId}", String.valueOf(profileId))
                .replace(pattern, contentUid)
                .replace("{offset}", String.valueOf(offset));

        return url;
    }
}
