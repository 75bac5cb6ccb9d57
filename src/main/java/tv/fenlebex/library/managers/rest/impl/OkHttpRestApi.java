/*
 * Sends HTTP requests to the REST backend over OkHttp and turns the replies into RestResponse2 or
 * typed RestResponse values. Most request helpers delegate to execute, which builds the request
 * and picks or builds an OAuth1-signing client under a lock on the instance. It then runs the call
 * synchronously and maps any non-2xx status through parseError into a RestApiException. The shared
 * client, disk cache, user agent and API version are lazily filled fields of the single instance
 * from getInstance, and resetClient drops the client so the next request rebuilds it. The typed
 * getters parse the body with Gson or with the target class's own JSON methods, and getAllPages
 * follows next-page links recursively.
 */
package tv.fenlebex.library.managers.rest.impl;

import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.components.api.DefaultMapInterface;
import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.GenericEvent;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.UserUnauthorizedEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.api.HttpMethod;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApi;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.rest.api.interceptors.OkHttpLoggingInterceptor;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.UserService;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;

public class OkHttpRestApi implements RestApi
{

    private static final String TAG = OkHttpRestApi.class.getSimpleName();
    /**
     * Lazily created by getInstance.
     */
    private static RestApi instance;
    /**
     * Shared client for requests that bring neither their own consumer nor a userId; null until
     * the first such request and again after resetClient, and read or written only inside
     * synchronized(this).
     */
    private OkHttpClient client;
    /**
     * Timeouts are in seconds, because buildClient applies them with TimeUnit.SECONDS. They are
     * read from configuration once, when the instance is constructed, so later configuration
     * changes do not reach clients built afterwards.
     */
    private int connectTimeout = ConfigurationManagerImpl.getInstance().get("local.REQUEST_CONNECTION_TIMEOUT", Integer.class);
    private int readTimeout = ConfigurationManagerImpl.getInstance().get("local.REQUEST_READ_TIMEOUT", Integer.class);
    /**
     * Created on the first buildClient call and handed to every client built afterwards, so the
     * shared client and the per-request clients read and write the same cache directory.
     */
    private Cache cache;
    /**
     * userAgent is filled on first use by getUserAgent. apiVersion is taken from the first
     * successful response that carries the version header and is not changed after that.
     */
    private String userAgent, apiVersion;

    /**
     * GET without params or explicit credentials, so it runs on the shared client.
     */
    @Override
    public RestResponse2 get6(final String url) throws RestApiException
    {
        return execute(url, HttpMethod.GET,null,null,null);
    }

    /**
     * Unlike the other requests, this uses a brand-new plain OkHttpClient on each call: no signing
     * interceptor, no configured timeouts, no proxy set here and no disk cache. The request goes
     * out with only the user agent and the JSON Accept header.
     */
    @Override
    public RestResponse2 fetchUrl(final String url) throws RestApiException {

        final long timeStart = System.currentTimeMillis();

        OkHttpClient client = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);
        requestBuilder.get();

        requestBuilder.addHeader("User-Agent", getUserAgent());
        requestBuilder.addHeader("Accept", "application/vnd.fenlebex+json;version=" + getVersion());

        Response response = null;

        try {
            Logger.debug(TAG, "Calling url = " + url);

            response = client.newCall(requestBuilder.build()).execute();
                int code = response.code();
                String responseString = response.body().string();

                // Any status outside 200 to 299, for example 404, is thrown as a generic "Unknown
                // exception" carrying that code. The error body is not passed to parseError as it
                // is in execute.
                if (code < 200 || code >= 300) {
                    Logger.debug(TAG, "Response ERR @ url = " + url + " code: " + response.code() + " --> got response in: " + (System.currentTimeMillis() - timeStart) + " ms");
                    throw new RestApiException(new Exception("Unknown exception"), code );
                }
                Logger.debug(TAG, "Response OK @ url = " + url + "  --> got response in: " + (System.currentTimeMillis() - timeStart) + " ms");
                // This client has no cache, so cacheResponse is null and the cached flag comes out
                // false.
                return new RestResponse2(response.code(), responseString, response.cacheControl().maxAgeSeconds(), response.cacheResponse() != null);
        } catch (RestApiException e) {
            // Rethrown as is so the generic catch below does not wrap it again and lose its status
            // code.
            throw e;
        } catch (Exception e) {
            Logger.debug(TAG, e);
            throw new RestApiException(e);
        } finally{
            // A null response means the call itself threw; otherwise the body is closed on both
            // the success and the error path.
            if (response != null){
                response.body().close();
            }
        }
    }

    /**
     * Credentials come from the caller, so execute builds a one-off client signed with this
     * consumer instead of using the shared client.
     */
    @Override
    public RestResponse2 get4(final String url, final RequestParams params, final Consumer consumer) throws RestApiException
    {
        return execute(url, HttpMethod.GET, params, null, consumer);
    }

    /**
     * Signs with the consumer of the sub-user with this id; buildClient looks that user up again
     * on every call.
     */
    @Override
    public RestResponse2 getForUser(final String url, final RequestParams params, final long userId) throws RestApiException
    {
        return execute(url, HttpMethod.GET, params, userId, null);
    }

    /**
     * GET with query params on the shared client; every typed getter below goes through it.
     */
    @Override
    public RestResponse2 get5(final String url, final RequestParams params) throws RestApiException
    {
        return execute(url, HttpMethod.GET, params, null, null);
    }

    /**
     * POST sends params as a form body rather than appending them to the URL.
     */
    @Override
    public RestResponse2 post2(final String url, final RequestParams params) throws RestApiException
    {
        return execute(url, HttpMethod.POST, params, null, null);
    }

    @Override
    public RestResponse2 delete3(final String url) throws RestApiException
    {
        return execute(url, HttpMethod.DELETE, null, null, null);
    }

    @Override
    public RestResponse2 delete2(final String url, final RequestParams params) throws RestApiException
    {
        return execute(url, HttpMethod.DELETE, params, null, null);
    }

    /**
     * PUT appends params to the URL as a query string and sends an empty form body, as execute
     * builds it.
     */
    @Override
    public RestResponse2 put2(final String url, final RequestParams params) throws RestApiException
    {
        return execute(url, HttpMethod.PUT, params, null, null);
    }

    @Override
    public void resetClient()
    {
        // The next request rebuilds the client, reading the consumer, timeouts and proxy again
        // and reusing the disk cache.
        synchronized (this) {
            client = null;
        }
    }

    /**
     * Build OkHTTPClient
     */
    private OkHttpClient buildClient(Consumer consumer, Long userId)
    {
        // Returns a client that signs with the given consumer. When none is given, it uses the
        // consumer of the sub-user for userId, or that of the logged-in user. If no consumer can
        // be resolved, no builder is created and the current value of the client field is
        // returned. Callers hold the instance lock, which also guards the lazy cache creation
        // below.
        OkHttpClient.Builder clientBuilder = null;

        if (consumer == null) {

            UserService userService = UserManager.getInstance();
            UserProfile user = null;
            if (userId != null) {
                Logger.debug(TAG, "Try to get user with id: " + userId);
                // explicitly request using a specific user
                try {
                    // A failed lookup is logged and leaves consumer null; there is no fallback to
                    // the logged-in user in this branch.
                    user = userService.getSubUser(userId);
                } catch (RestApiException | NoUserLoggedInException e) {
                    Logger.error(TAG, "User for consumer not found.");
                    user = null;
                }
                if (user != null) {
                    Logger.debug(TAG, "User found. Now getting consumer.");
                    consumer = user.getConsumer();
                } else {
                    Logger.error(TAG, "User for consumer not found.");
                }
            } else {
                // Refresh consumer
                try {
                    // Any exception here, including one from the lookup itself, leads to one more
                    // attempt in the catch below.
                    user = userService.getLoggedInUser();
                    consumer = user.getConsumer();
                } catch(Exception e) {
                    Logger.debug(TAG, e);
                    // Get last logged in user
                    Logger.error(TAG, "Get last logged-in user");
                    UserProfile lastLoggedIn = null;
                    try {
                        // Only NoUserLoggedInException is caught on this second attempt. Any other
                        // exception leaves buildClient, and execute wraps it in a
                        // RestApiException.
                        lastLoggedIn = userService.getLoggedInUser();
                    } catch (NoUserLoggedInException e2) {
                        Logger.debug(TAG, e2);
                    }
                    if (lastLoggedIn != null) {
                        consumer = lastLoggedIn.getConsumer();
                    } else {
                        Logger.error(TAG, "Last logged-in user is null");
                    }
                }
            }
        }

        // Cache lives under the app's cache directory with a limit of 20 * 1024 * 1024 =
        // 20,971,520 bytes.
        File httpCacheDir = new File(InitializationManager.getInstance().getContext().getApplicationContext().getCacheDir(), "apiCachedResponses");
        if (cache == null) {
            cache = new Cache( httpCacheDir, 20 * 1024 * 1024);
        }

        // Initialize OkHTTPClient
        if (consumer != null) {
            Logger.debug(TAG, "Consumer is not null");
            // The logging interceptor is added first, so it runs ahead of the signing interceptor
            // in the application-interceptor chain.
            clientBuilder = new OkHttpClient.Builder()
                    .addInterceptor(new OkHttpLoggingInterceptor())
                    .addInterceptor(new Oauth1SigningInterceptor.Builder()
                        .consumerKey(consumer.getConsumerKey())
                        .consumerSecret(consumer.getConsumerSecret())
                        .accessToken(consumer.getToken())
                        .accessSecret(consumer.getTokenSecret())
                        .build()
                    )
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .cache(cache);
        } else {
             Logger.debug(TAG, "Consumer is null!");
        }

        try{
            // The proxy comes from the JVM properties http.proxyHost and http.proxyPort. If either
            // is missing or the port is not a number, constructing it throws and the exception is
            // swallowed, so the client keeps OkHttp's default proxy selection.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort"))));
            if(clientBuilder != null){
                clientBuilder.proxy(proxy);
            }
        } catch(Exception e){
            // no usable proxy configured
        }

        // For example, with no consumer given and no user logged in, the builder stays null and
        // the client field is returned unchanged.
        return clientBuilder != null ? clientBuilder.build() : client;
    }

    /**
     * Builds and runs one synchronous request. params go into the query string for every method
     * except POST, where they become the form body. The result counts as cached when OkHttp
     * answered without a network response.
     */
    private RestResponse2 execute(final String url, final HttpMethod method, final RequestParams params, final Long userId, final Consumer consumer) throws RestApiException
    {
        final long timeStart = System.currentTimeMillis();
        final Request.Builder requestBuilder = new Request.Builder();
        // The output of toQueryString is appended directly; no separator is added here.
        final String requestUrl = (params != null && method != HttpMethod.POST) ? url + params.toQueryString() : url;
        Logger.debug(TAG, "Calling " + method.name() + " " + requestUrl);

        switch(method) {
            case GET:
                requestBuilder.url(requestUrl).get();
                break;
            case PUT:
                // PUT carries no params in its body; they reach the server only through the query
                // string built above.
                requestBuilder.url(requestUrl).put(new FormBody.Builder().build());
                break;
            case POST:
                requestBuilder.url(requestUrl).post((params != null) ? params.toFormBody() : new FormBody.Builder().build());
                break;
            case DELETE:
                requestBuilder.url(requestUrl).delete();
                break;
            // IMAGE and any other method fall back to GET; IMAGE differs only in its Accept header
            // and in skipping the timing logs.
            default:
                requestBuilder.url(requestUrl).get();
                break;
        }

        requestBuilder.addHeader("User-Agent", getUserAgent());
        if(method.equals(HttpMethod.IMAGE)){
            requestBuilder.addHeader("Accept", "image/png, image/jpeg");
        } else {
            requestBuilder.addHeader("Accept", "application/vnd.fenlebex+json;version=" + getVersion());
        }

        Response response = null;

        try {
            // The shared client is built once after a reset; a request with its own consumer or
            // userId gets a client built for those credentials.
            OkHttpClient requestClient;
            // The lock covers only choosing or building the client, not the network call, so
            // requests on the shared client still run concurrently. Clients built for a consumer
            // or userId are not stored, so every such call builds a new one, sharing the disk
            // cache.
            synchronized (this) {
                if (consumer != null || userId != null) {
                    requestClient = buildClient(consumer, userId);
                } else {
                    if (client == null){
                        client = buildClient(consumer, userId);
                    }
                    requestClient = client;
                }
            }

                response = requestClient.newCall(requestBuilder.build()).execute();
                int code = response.code();

                // parseError reads the error body and picks the exception, possibly dispatching
                // events. For example, a 401 whose body contains "Signature invalid" is thrown
                // with status 418.
                if (code < 200 || code >= 300) {
                    if(! method.equals(HttpMethod.IMAGE)) {
                        Logger.debug(TAG, "Response ERR @ url = " + requestUrl.toString() + " code: " + code + " --> got response in: " + (System.currentTimeMillis() - timeStart) + " ms");
                    }
                    throw parseError(response.body().string(), code);
                }
                // get the api version (once)
                if (apiVersion == null) {
                    // Only the first successful response carrying X-fenlebex-version sets the
                    // version. Responses without the header leave it null for a later response to
                    // fill.
                    String versionHeader = response.headers().get("X-fenlebex-version");
                    if (versionHeader != null) {
                        apiVersion = versionHeader;
                    }
                }
                if(! method.equals(HttpMethod.IMAGE)) {
                    Logger.debug(TAG, "Response OK @ url = " + requestUrl.toString() + "  --> got response in: " + (System.currentTimeMillis() - timeStart) + " ms");
                }
                // networkResponse is null only when OkHttp served the reply entirely from its
                // cache, so isCached is true just in that case. maxAgeSeconds is -1 when the
                // response has no max-age directive.
                return new RestResponse2(code, response.body().string(), response.cacheControl().maxAgeSeconds(), response.networkResponse() != null ? false : true);

        } catch (RestApiException e){
            // Status errors from parseError keep their code. Everything else, such as I/O failures
            // or failures while building the client, is wrapped below.
            throw e;
        }
        catch (Exception e) {
            Logger.debug(TAG, e);
            throw new RestApiException(e);
        } finally{
            if ( response != null){
                // Releases the connection on every path once a response exists.
                response.body().close();
            }
        }
    }

    /**
     * Perform GET request and parse result to given object
     *
     * @param classname Class to parse result to
     * @param url       Url to call
     * @param params    Given get params
     * @return Response containing the parsed object
     * @throws RestApiException
     */
    @Override
    public <T> RestResponse<T> getObject(final Class classname, final String url, final RequestParams params) throws RestApiException
    {
        try
        {
            // Parses the whole body into classname with a fresh Gson; a null body gives a null
            // result that keeps the response's maxAge and cached flag. Invalid JSON makes Gson
            // throw JsonSyntaxException, which this method does not catch.
            final RestResponse2 response = get5(url, params);

            T result = null;

            if (response.getBody() != null)
            {
               result = (T) new Gson().fromJson(response.getBody(),classname);
            }

            return new RestResponse<T>(result, response.getMaxAge(), response.isCached());
        } catch (RestApiException e) {
            throw logStatusError(e);
        }
    }

    @Override
    public <T> RestResponse<T> getMappedObject(Class classname, String url, RequestParams params) throws RestApiException{
        // classname must have an accessible no-argument constructor. The new instance fills itself
        // from the JSON object body, and its getCacheObject value becomes the result. Reflection
        // and parse failures are rethrown as RestApiException built from their cause.
        try{
            RestResponse2 response = get5(url, params);
            T result = null;
            DefaultMapInterface temp;
            try {
                temp = (DefaultMapInterface) classname.newInstance();
            } catch (InstantiationException e) {
                throw new RestApiException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RestApiException(e.getCause());
            }
            try {
                if (response.getBody() != null)
                {
                    temp.createFromJsonObject(response.getBody());
                }
            } catch (MethodNotSupportedException e) {
                throw new RestApiException(e.getCause());
            }
            // When the body is null, createFromJsonObject is skipped and getCacheObject is read
            // from the freshly created instance.
            result = (T) temp.getCacheObject();

            return new RestResponse<T>(result, response.getMaxAge(), response.isCached());

        } catch (RestApiException e) {
            throw logStatusError(e);
        } catch (NoUserLoggedInException e) {
            throw new RestApiException(e.getCause());
        }
    }

    /**
     * Performs a GET request and follows all 'next' links from the given response.
     * All data from these responses will be added to the original response and
     * a list of result objects (including data from all subsequent pages) is returned.
     *
     * @param classname Class to parse result to
     * @param url       Url to call
     * @param params    Given get params (only used for the first call, subsequent 'next' page request will not use params)
     * @return A list containing objects (including all data from all pages)
     * @throws RestApiException
     */
    @Override
    public <T> RestResponse<T> getAllPages(DefaultNextListInterface list, final Class classname, final String url, final RequestParams params, final boolean follow) throws RestApiException
    {
        // The caller's list accumulates the entries of every page across the recursion. The value
        // returned is the list's cache object, with the maxAge and cached flag of the last page
        // fetched.
        try
        {
            // Perform normal GET request
            final RestResponse2 response = get5(url, params);
            DefaultNextListInterface temp;
            try{
                temp = (DefaultNextListInterface) new Gson().fromJson(response.getBody(), classname);
            } catch (JsonSyntaxException e){
                Logger.error(TAG, "Error parsing JSON response on request " + url + ": " + e.getMessage());
                throw new RestApiException(e.getCause());
            }

            // Add all entries to the list
            list.addToList(temp.getList());

            // Call all subsequent next pages
            if (follow)
            {
                // With follow false, or once a page has no next link, only the pages fetched so
                // far are in the list.
                if (temp.getNextPageLink() != null)
                {
                    // Next links that are not full URLs are treated as paths on the configured
                    // middleware address. For example, "/items?page=2" becomes that address
                    // followed by "/items?page=2". The recursive call passes null params because
                    // the link already holds its query.
                    final String urlFixed = URLUtil.isValidUrl(temp.getNextPageLink()) ? temp.getNextPageLink() :
                            ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS",
                                    String.class) + temp.getNextPageLink();
                    // Recursion depth equals the number of pages. An error on a later page passes
                    // through the catch of every enclosing call, so logStatusError runs once per
                    // level.
                    return (RestResponse<T>) getAllPages(list, classname, urlFixed, null, true);
                }
            }
            return new RestResponse<T>((T) list.getCacheObject(), response.getMaxAge(), response.isCached());
        }
        catch (RestApiException e){
            throw logStatusError(e);
        }
        catch (Exception e) {
            // Any other failure, including a JSON parse error already rethrown above, is wrapped
            // from its cause.
            throw new RestApiException(e.getCause());
        }
    }

    @Override
    public <T> RestResponse<T> getList(Class classname, String url, RequestParams params) throws RestApiException{
        try
        {
            // Perform normal GET request
            final RestResponse2 response = get5(url, params);

            DefaultNextListInterface temp2;
            try {
                // Works like getMappedObject, but the instance is filled with createFromJsonArray,
                // for bodies that are JSON arrays.
                temp2 = (DefaultNextListInterface) classname.newInstance();
            } catch (InstantiationException e) {
                throw new RestApiException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RestApiException(e.getCause());
            }
            try {
                if (response.getBody() != null)
                {
                    temp2.createFromJsonArray(response.getBody());
                }
            } catch (MethodNotSupportedException e) {
                throw new RestApiException(e.getCause());
            }
            T result = (T) temp2.getCacheObject();

            return new RestResponse<T>(result, response.getMaxAge(), response.isCached());

        } catch (RestApiException e) {
            throw logStatusError(e);
        } catch (Exception e) {
            throw new RestApiException(e.getCause());
        }
    }

    /**
     * Logs only for 451 and 410. It returns the same exception unchanged, so callers can write
     * throw logStatusError(e); the 408 and 404 cases do nothing.
     */
    private RestApiException logStatusError(RestApiException e) {
        switch (e.getStatusCode()) {
            case 451:
                Logger.error(TAG, "GEO IP restictions applied... " + e.getMessage());
                break;
            case HttpURLConnection.HTTP_GONE:
                Logger.error(TAG, "OpenAPI call is GONE (not available anymore in this OpenAPI version...): " + e.getMessage());
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                break;
        }

        return e;
    }


    /**
     * Parse the error responses
     *
     * @param errorString Exception message from server
     * @param responseCode HTTP Response code
     * @return App Specific RESTApiexception
     */
    public RestApiException parseError(final String errorString, int responseCode)
    {
        // The status code decides the exception first. Only for other codes is the body parsed as
        // a serialized RestApiException. Every candidate then goes through the message checks
        // below. The method always returns an exception: a null body, or any error while handling,
        // yields "Unknown exception" with the current responseCode.
        RestApiException exception = null;
        try
        {
            if (errorString != null)
            {
                Logger.error(TAG, "Exception String response: " + errorString);
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A refused timestamp or bad signature on a 401 is treated as a wrong device
                    // clock rather than an invalid token.
                    if(errorString.contains("timestamp_refused") || errorString.contains("Signature invalid")){
                        Logger.error(TAG, "Devices date or time is wrong: check date and time settings!!!");
                        exception =  new RestApiException(new Exception("Wrong datetime on device!"), 418);
                        // responseCode is rewritten so the later checks and the final fallback
                        // also use 418.
                        responseCode = 418;
                    }else{
                        exception = new RestApiException(new Exception("User token not valid"), responseCode);
                        try {
                            UserProfile user = UserManager.getInstance().getLoggedInUser();
                            // The event carries the logged-in user. When none is logged in, a
                            // separate event without a user is sent instead.
                            EventBus.getInstance().dispatch(ManagerEvent.USER_TOKEN_NOT_VALID, new UserUnauthorizedEvent(user));
                        }
                        catch(NoUserLoggedInException e){
                            EventBus.getInstance().dispatch(ManagerEvent.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT, new GenericEvent());
                        }
                    }
                }
                else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    exception = new RestApiException(new Exception("Open API call GONE"), responseCode);
                }
                else if (responseCode == 451) {
                    exception = new RestApiException(new Exception("GEO IP restriction applied"), responseCode);
                    try
                    {
                       // A failed dispatch is only logged, so the 451 exception is still returned.
                       EventBus.getInstance().dispatch(ManagerEvent.GEO_BLOCKED);
                    }
                    catch(Exception e){
                       Logger.error(TAG, "problem dispatching geo block: " + e.getMessage());
                    }
                }
                else{
                    try{
                        Gson gson = new Gson();
                        // Other codes, for example 500, try to read the error body as a
                        // RestApiException. A body that fails to parse leaves exception null,
                        // which ends as "Unknown exception".
                        exception = gson.fromJson(errorString, RestApiException.class);
                    } catch (JsonSyntaxException e) {
                        Logger.error(TAG, "error parsing json from string:\n"+errorString);
                    }

                }
                if(exception != null) {
                    // These checks run on the exception from every branch above.
                    if (exception.getMessage() == null) {
                        // an exception without message is reported as unknown
                        exception = null;
                    } else if (exception.getMessage().equals("java.lang.NullPointerException: Null keys are not supported!")) {
                        // A message with this NullPointerException text is handled like an invalid
                        // token: it gets the same exception text and the USER_TOKEN_NOT_VALID
                        // event. When no user is logged in, no event is sent at all.
                        exception = new RestApiException(new Exception("User token not valid"), responseCode);
                        UserProfile user = null;
                        try {
                            user = UserManager.getInstance().getLoggedInUser();
                            EventBus.getInstance().dispatch(ManagerEvent.USER_TOKEN_NOT_VALID, new UserUnauthorizedEvent(user));
                        }
                        catch(NoUserLoggedInException e){

                        }
                        exception.setStatusCode(responseCode);
                    } else if (exception.getMessage().contains("timestamp_refused")
                            || exception.getMessage().contains("Signature invalid")) {
                        // Timestamp is wrong?
                        Logger.error(TAG, "Timestamp is wrong: check time settings!");
                        // Same outcome as the 401 timestamp case, but detected in the message, so
                        // it applies to any status code.
                        exception = new RestApiException(new Exception("Wrong datetime on device!"), 418);
                        responseCode = 418;
                        exception.setStatusCode(responseCode);
                    } else {
                        exception.setStatusCode(responseCode);
                    }
                }
            }
        } catch(Exception e) {
            // Catching here keeps dispatch or parse failures from escaping. The fallback below
            // still produces a result with the possibly rewritten responseCode.
            Logger.debug(TAG, "Exception occurred in handle rest api exception: ", e);
        }
        // If gotten exception is not correct
        if (exception == null)
        {
            exception = new RestApiException(new Exception("Unknown exception"), responseCode);
        }
        return exception;
    }

    @Override
    public String getApiVersion() {
        // Stays null until execute sees a successful response with the version header; fetchUrl
        // never sets it.
        return this.apiVersion;
    }

    /**
     * OpenAPI Version (short for use in RESTApi)
     *
     * @return short representing OpenAPI Version
     */
    public static short getVersion()
    {
        // Sent in every JSON Accept header as "application/vnd.fenlebex+json;version=10".
        return 10;
    }

    @Override
    public String getUserAgent()
    {
        // The first call reads the agent from DeviceManagerImpl and stores it; every later call
        // returns the stored string.
        if(userAgent == null)
        {
            userAgent = DeviceManagerImpl.getInstance().getUserAgent();
            Logger.debug(TAG, "UserAgent: " + userAgent);
        }

        return userAgent;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RestApi getInstance()
    {
        if (instance == null)
        {
            instance = new OkHttpRestApi();
        }

        return instance;
    }

    /**
     * Protected, so instances come from getInstance or from subclasses.
     */
    protected OkHttpRestApi()
    {
    }

}
