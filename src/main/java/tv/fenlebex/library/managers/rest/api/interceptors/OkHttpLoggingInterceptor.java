/*
 * Logs each request's URL, connection, headers and body, then passes it down the chain. It then
 * logs the response headers, body and elapsed time before returning the response. The response
 * body is read fully into memory so it can be both logged and handed on.
 */
package tv.fenlebex.library.managers.rest.api.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.fenlebex.library.messages.Logger;

public class OkHttpLoggingInterceptor implements Interceptor {

    public static final String TAG = "OkHttpLogger";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        RequestBody rb = request.body();
        long startTime = System.nanoTime();
        Logger.info(TAG, String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));
        Logger.info(TAG, String.format("REQUEST BODY BEGIN\n%s\nREQUEST BODY END",bodyToString(rb)));

        Response response =chain.proceed(request);
        ResponseBody notConsumedBody =response.body();
        byte[] bodyBytes =response.body().bytes();
        // Decoded with the platform default charset, for the log only.
        String bodyToUseInLog =new String(bodyBytes);
        //bytes() consumes the original response body, so a new one is created.
        response = response.newBuilder().body(ResponseBody.create(notConsumedBody.contentType(), bodyBytes)).build();

        long endTime = System.nanoTime();
        // The nanosecond difference divided by 1e6 gives milliseconds, so 2,500,000 ns prints as
        // 2.5ms.
        Logger.info(TAG, String.format("Received response for %s in %.1fms%n%s", response.request().url(), (endTime - startTime) / 1e6d, response.headers()));
        Logger.info(TAG, String.format("RESPONSE BODY BEGIN:\n%s\nRESPONSE BODY END",bodyToUseInLog));

        return response;
    }

    /**
     * Copies the body into a buffer and decodes it as UTF-8. A null body gives an empty string.
     */
    private String bodyToString(final RequestBody body) throws IOException {
        final okio.Buffer buffer = new okio.Buffer();
        if (body!= null)
            body.writeTo(buffer);
        else
            return "";
        return buffer.readUtf8();
    }
}
