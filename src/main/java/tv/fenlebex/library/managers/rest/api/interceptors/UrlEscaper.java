package tv.fenlebex.library.managers.rest.api.interceptors;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as OAuth1 wants it (RFC 3986): letters, digits and "-._~" stay, every other
 * byte of the UTF-8 form becomes %XX.
 */
public final class UrlEscaper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UrlEscaper() {
    }

    public static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return out.toString();
    }
}
