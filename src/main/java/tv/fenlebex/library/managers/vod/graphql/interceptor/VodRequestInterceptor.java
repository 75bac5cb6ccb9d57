/*
 * Routes each request to a per-user VOD GraphQL endpoint by appending
 * restapi/vod/<regionId>/<profileId>/graphql to its path and replacing the Accept header with a
 * versioned vendor media type. Without a logged-in user the error is logged and the request goes
 * out unchanged.
 */
package tv.fenlebex.library.managers.vod.graphql.interceptor;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;

public class VodRequestInterceptor implements Interceptor {
    private static final String TAG = VodRequestInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        UserProfile user;
        try {
            user = UserManager.getInstance().getLoggedInUser();
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
            return chain.proceed(originalRequest);
        }

        // newBuilder keeps the existing path, so these segments are appended after it; for region
        // 3 and profile 12 the path ends in /restapi/vod/3/12/graphql.
        HttpUrl httpUrl = originalRequest.url().newBuilder()
                .scheme(originalRequest.url().scheme())
                .host(originalRequest.url().host())
                .addPathSegment("restapi")
                .addPathSegment("vod")
                .addPathSegment(String.valueOf(user.getRegionId()))
                .addPathSegment(String.valueOf(user.getProfileId()))
                .addPathSegment("graphql")
                .build();

        Request.Builder builder = originalRequest.newBuilder();
        // addHeader appends rather than replaces, so the old Accept value is removed first to
        // leave a single Accept header.
        builder.removeHeader("Accept");
        builder.addHeader("Accept", "application/vnd.fenlebex+json;version=" + OkHttpRestApi.getVersion());
        Request request = builder.url(httpUrl).build();
        return chain.proceed(request);
    }
}
