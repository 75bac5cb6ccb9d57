/*
 * Holds an HTTP response's status, body text, max-age and whether it came from cache. The body is
 * kept both as a string and as bytes.
 */
package tv.fenlebex.library.managers.rest.api;

import java.io.UnsupportedEncodingException;

import tv.fenlebex.library.messages.Logger;

public class RestResponse2 {

    private int statusCode;
    private String body = null;
    private byte[] bodyBytes;
    private int maxAge;
    private boolean cached;

    public RestResponse2(int statusCode, String body, int maxAge, boolean cached) {
        this.statusCode = statusCode;
        this.body = body;
        // Uses the platform default charset, and the body passed in must not be null.
        this.bodyBytes = body.getBytes();
        this.maxAge = maxAge;
        this.cached = cached;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        // Only when no string is held are the bytes decoded as UTF-8 and kept.
        if (body == null) {
            try {
                this.body = new String(bodyBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("RestResponse", e);
            }
        }
        return body;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public boolean isCached() {
        return cached;
    }
}
