/*
 * Sends GraphQL queries as form-encoded POST requests to a configured middleware URL and maps the
 * JSON reply onto a class the caller gives, using Gson. One shared instance holds one OkHttp
 * client. The client is built lazily on the first query and signed with the logged-in user's
 * OAuth1 credentials, and it uses a 10 MiB response cache in the app cache directory. resetClient
 * drops only the client, so the next query rebuilds it for whichever user is logged in at that
 * time.
 */
package tv.fenlebex.library.managers.graphQL.impl;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.graphQL.api.GraphQLApi;
import tv.fenlebex.library.managers.graphQL.api.exception.GraphQLException;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.rest.api.interceptors.OkHttpLoggingInterceptor;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.graphql.interceptor.VodRequestInterceptor;

public class GraphQLClient implements GraphQLApi {

    private static final String tag = GraphQLClient.class.getSimpleName();

    private static GraphQLApi instance;

    private String middlewareUrl;
    private OkHttpClient client;
    private Cache cache;

    public static synchronized GraphQLApi getInstance() {
        if (instance == null) {
            instance = new GraphQLClient();
        }

        return instance;
    }

    /**
     * Reuses the cached client when there is one. Otherwise getLoggedInUser may throw
     * NoUserLoggedInException, which leaves query before any request is sent.
     */
    private OkHttpClient buildClient() throws NoUserLoggedInException {

        if (client == null) {
            UserProfile user = UserManager.getInstance().getLoggedInUser();
            if (cache == null) {
                cache = new Cache(InitializationManager.getInstance().getContext().getCacheDir(), 10 * 1024 * 1024);
            }

            // Interceptors run in the order they are added: VOD request handling, then logging,
            // then OAuth1 signing with the user's consumer key, consumer secret, token and token
            // secret. Both timeouts are set in seconds.
            client = new OkHttpClient.Builder()
                    .addInterceptor(new VodRequestInterceptor())
                    .addInterceptor(new OkHttpLoggingInterceptor())
                    .addInterceptor(new Oauth1SigningInterceptor.Builder()
                            .consumerKey(user.getConsumer().getConsumerKey())
                            .consumerSecret(user.getConsumer().getConsumerSecret())
                            .accessToken(user.getConsumer().getToken())
                            .accessSecret(user.getConsumer().getTokenSecret())
                            .build())
                    .connectTimeout(ConfigurationManagerImpl.getInstance().get("local.REQUEST_CONNECTION_TIMEOUT", Integer.class), TimeUnit.SECONDS)
                    .readTimeout(ConfigurationManagerImpl.getInstance().get("local.REQUEST_READ_TIMEOUT", Integer.class), TimeUnit.SECONDS)
                    .cache(cache).build();
        }

        return client;
    }

    private String getMiddlewareUrl() {
        // Read once and kept for the life of the instance; resetClient does not clear it.
        if (middlewareUrl == null) {
            middlewareUrl = ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class);
        }
        return middlewareUrl;
    }

    @Override
    public void resetClient() {
        client = null;
    }

    @Override
    public <T> T query(String query, Class type) throws NoUserLoggedInException, GraphQLException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("query", query);
        Request.Builder builder = new Request.Builder();
        builder.url(getMiddlewareUrl()).post(formBuilder.build());

        try {
            // execute blocks the calling thread; body.string() reads the whole body and closes it.
            Response response = buildClient().newCall(builder.build()).execute();
            ResponseBody body = response.body();
            if (body != null) {
                String responseString = body.string();

                int responseCode = response.code();

                // Only 2xx bodies are parsed. A 404, for example, throws a GraphQLException with
                // the raw body as its message and 404 as its code.
                if (responseCode >= 200 && responseCode < 300) {
                    Gson gson = new Gson();

                    // The cast is unchecked, so a result that does not fit T fails with
                    // ClassCastException at the caller, not here.
                    return (T) gson.fromJson(responseString, type);
                } else {
                    throw new GraphQLException(responseString, responseCode);
                }
            } else {
                // This constructor sets no code, so the code stays 0.
                throw new GraphQLException("Response body is null");
            }
        } catch (IOException e) {
            // The IOException is kept as the cause, and the code is -1.
            throw new GraphQLException(e);
        }
    }
}
