/*
 * Holds OAuth1 consumer credentials that are fixed at construction, plus a token and token secret.
 * The token pair is set directly through setToken or parsed by setFromResponse from a form-encoded
 * body such as "oauth_token=t&oauth_token_secret=s". The class is Serializable.
 */
package tv.fenlebex.library.managers.rest.api.auth;

import java.io.Serializable;

/**
 * OAuth1 consumer credentials with the token and token secret the middleware handed out.
 */
public class Consumer implements Serializable {

    private String consumerKey;

    private String consumerSecret;

    private String token;

    private String tokenSecret;

    public Consumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * Reads oauth_token and oauth_token_secret from a form-encoded token response.
     */
    public void setFromResponse(String response) {
        // Both values start null, so a key missing from the response clears the stored value
        // instead of keeping the old one.
        String newToken = null;
        String newSecret = null;
        for (String pair : response.split("&")) {
            // Pairs without '=' are skipped, and the split is at the first '=', so "a=b=c" gives
            // key "a" and value "b=c".
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            // Values are kept without URL decoding, and a key repeated in the response keeps its
            // last value.
            if ("oauth_token".equals(key)) {
                newToken = value;
            } else if ("oauth_token_secret".equals(key)) {
                newSecret = value;
            }
        }
        setToken(newToken, newSecret);
    }
}
