package tv.fenlebex.library.managers.rest.api.interceptors;

import okio.Buffer;
import okio.ByteString;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An {@code okhttp3.Interceptor} which signs requests with an OAuth 1.0 HMAC-SHA1 signature using the
 * "Out-of-Band" (OOB) callback.
 *
 * <pre>{@code
 * OkHttpClient client = new OkHttpClient();
 * client.interceptors().add(new Oauth1OOBSigningInterceptor.Builder()
 *     .consumerKey("key")
 *     .consumerSecret("secret")
 *     .accessSecret("secret")
 *     .build());
 * }</pre>
 */
public final class Oauth1OOBSigningInterceptor implements Interceptor {
    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String OAUTH_NONCE = "oauth_nonce";
    private static final String OAUTH_SIGNATURE = "oauth_signature";
    private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String OAUTH_SIGNATURE_METHOD_VALUE = "HMAC-SHA1";
    private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String OAUTH_VERSION = "oauth_version";
    private static final String OAUTH_VERSION_VALUE = "1.0";
    private static final String OAUTH_CALLBACK = "oauth_callback";
    private static final String USER_AGENT = "User-Agent";

    private final String consumerKey;
    private final String consumerSecret;
    private final Random random;
    private final String accessSecret;

    private Oauth1OOBSigningInterceptor(String consumerKey, String consumerSecret, Random random, String accessSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.random = random;
        this.accessSecret = accessSecret;
    }

    /**
     * Intercept {@code chain}'s request to sign it.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Signing runs on every call, so each request and retry gets a new nonce and timestamp.
        return chain.proceed(signRequest(chain.request()));
    }

    public Request signRequest(Request request) throws IOException {
        // Generate a random 32 byte nonce unique to this request.
        byte[] nonceBytes = new byte[32];
        random.nextBytes(nonceBytes);
        // Stripping \W removes '+', '/' and '=', so the nonce needs no escaping. 32 bytes encode
        // to 44 base64 characters, including one '=', and fewer remain after stripping.
        String nonce = ByteString.of(nonceBytes).base64().replaceAll("\\W", "");

        // Generate a timestamp for this request.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // Escaped once here and reused for both the map and the header. The base string escapes it
        // again.
        String encodedConsumerKey = UrlEscaper.escape(consumerKey);
        // Build a sorted map (because signing requires sorted params) with all the parameters for this
        // request, including OAuth, query and body parameters.
        SortedMap<String, String> sortedParams = new TreeMap<String, String>();
        sortedParams.put(OAUTH_CONSUMER_KEY, encodedConsumerKey);
        sortedParams.put(OAUTH_NONCE, nonce);
        sortedParams.put(OAUTH_TIMESTAMP, timestamp);
        sortedParams.put(OAUTH_SIGNATURE_METHOD, OAUTH_SIGNATURE_METHOD_VALUE);
        sortedParams.put(OAUTH_VERSION, OAUTH_VERSION_VALUE);
        sortedParams.put(OAUTH_CALLBACK, "oob");

        HttpUrl url = request.url();
        for (int i = 0; i < url.querySize(); i++) {
            // HttpUrl returns decoded names and values, so they are escaped here to match body
            // pairs, which are kept in their form-encoded text.
            sortedParams.put(UrlEscaper.escape(url.queryParameterName(i)),
                    UrlEscaper.escape(url.queryParameterValue(i)));
        }

        // A body, if present, is read fully and parsed as form-encoded text. A missing or
        // empty body adds no parameters.
        RequestBody body = request.body();
        Buffer buffer = new Buffer();
        if (body != null) {
            body.writeTo(buffer);
        }

        // Split the form encoded body into key=value pairs separated by '&'.
        while (!buffer.exhausted()) {
            long keyEnd = buffer.indexOf((byte) '=');
            if (keyEnd == (-1L)) {
                // A pair without '=' aborts signing.
                throw new IllegalStateException("Key with no value: " + buffer.readUtf8());
            }
            String key = buffer.readUtf8(keyEnd);
            buffer.skip(1L);
            long valueEnd = buffer.indexOf((byte) '&');
            String value = valueEnd == (-1L) ? buffer.readUtf8() : buffer.readUtf8(valueEnd);
            if (valueEnd != (-1L)) {
                buffer.skip(1L);
            }

            // Key and value are stored as they appear in the body, without escaping them again.
            sortedParams.put(key, value);
        }

        // Construct the base string - a special string to be signed which is formed from a combination
        // of the http method, the url path (without query params), and all the parameters in sorted
        // order, and URL (percent) encoded.
        Buffer baseString = new Buffer();
        // Add the http method
        baseString.writeUtf8(request.method());
        // add a delimiter
        baseString.writeByte('&');
        // Add the path, stripping off the query params, then url encoding it
        baseString.writeUtf8(UrlEscaper.escape(
                request.url().newBuilder().query(null).build().toString()));
        // add a delimiter
        baseString.writeByte('&');
        // Iterate over the params, adding each one, also url encoding them
        boolean first = true;
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (!first) {
                // The separators go through the same escaping as keys and values, so the whole
                // parameter section is encoded as one unit.
                baseString.writeUtf8(UrlEscaper.escape("&"));
            }
            baseString.writeUtf8(UrlEscaper.escape(entry.getKey()));
            baseString.writeUtf8(UrlEscaper.escape("="));
            baseString.writeUtf8(UrlEscaper.escape(entry.getValue()));
            first = false;
        }

        // The HMAC key is the escaped consumer secret and the escaped access secret, joined by
        // '&'.
        String signatureKey = UrlEscaper.escape(consumerSecret) + '&' + UrlEscaper.escape(accessSecret);
        SecretKeySpec oauthKey = new SecretKeySpec(signatureKey.getBytes(), "HmacSHA1");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(oauthKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // A missing HmacSHA1 or a rejected key cannot be recovered from, so it surfaces
            // unchecked.
            throw new IllegalStateException(e);
        }
        // readByteArray drains baseString, so the buffer is used for exactly one MAC.
        mac.update(baseString.readByteArray());
        // Base64 may contain '+', '/' and '=', which is why the header escapes the signature.
        String signature = ByteString.of(mac.doFinal()).base64();

        // Now that we've calculated the signature value, build the Authorization header.
        String oauthHeaderValue = "OAuth "
                + OAUTH_CONSUMER_KEY + "=\"" + encodedConsumerKey + "\", "
                + OAUTH_NONCE + "=\"" + nonce + "\", "
                + OAUTH_SIGNATURE + "=\"" + UrlEscaper.escape(signature) + "\", "
                + OAUTH_SIGNATURE_METHOD + "=\"" + OAUTH_SIGNATURE_METHOD_VALUE + "\", "
                + OAUTH_TIMESTAMP + "=\"" + timestamp + "\", "
                + OAUTH_VERSION + "=\"" + OAUTH_VERSION_VALUE + "\", "
                + OAUTH_CALLBACK + "=\"" + "oob" + "\"";

        // addHeader appends, so a request that already has an Authorization header ends up with
        // two.
        return request.newBuilder().addHeader("Authorization", oauthHeaderValue).build();
    }

    public static final class Builder {
        private String consumerKey;
        private String consumerSecret;
        private String accessSecret;
        private Random random;

        public Builder() {
            // Defaults to SecureRandom. random() can replace it; a seeded Random makes nonces
            // repeatable.
            this.random = new SecureRandom();
        }

        public Oauth1OOBSigningInterceptor.Builder consumerKey(String consumerKey) {
            if (consumerKey == null) {
                throw new NullPointerException("consumerKey = null");
            } else {
                this.consumerKey = consumerKey;
                return this;
            }
        }

        public Oauth1OOBSigningInterceptor.Builder consumerSecret(String consumerSecret) {
            if (consumerSecret == null) {
                throw new NullPointerException("consumerSecret = null");
            } else {
                this.consumerSecret = consumerSecret;
                return this;
            }
        }

        public Oauth1OOBSigningInterceptor.Builder random(Random random) {
            if (random == null) {
                throw new NullPointerException("random == null");
            } else {
                this.random = random;
                return this;
            }
        }

        public Builder accessSecret(String accessSecret) {
            if (accessSecret == null) {
                throw new NullPointerException("accessSecret == null");
            } else {
                this.accessSecret = accessSecret;
                return this;
            }
        }

        /**
         * random is not checked here because the constructor sets it and random() rejects null.
         */
        public Oauth1OOBSigningInterceptor build() {
            if (this.consumerKey == null) {
                throw new IllegalStateException("consumerKey not set");
            } else if (this.consumerSecret == null) {
                throw new IllegalStateException("consumerSecret not set");
            } else if (this.accessSecret == null) {
                throw new IllegalStateException("accessSecret not set");
            } else {
                return new Oauth1OOBSigningInterceptor(this.consumerKey, this.consumerSecret, this.random, this.accessSecret);
            }
        }
    }
}
