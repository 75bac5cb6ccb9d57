package stubs.middleware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stand-in middleware runs: an OAuth login with the auth PIN, then a signed call as that user. */
public class MiddlewareTest {

    private Middleware middleware;

    @Before
    public void start() throws IOException {
        middleware = Middleware.start(0);
    }

    @After
    public void stop() {
        middleware.stop();
    }

    @Test
    public void loginWithAuthPinThenReadOwnProfile() throws IOException {
        String requestToken = field(call("POST", "/restapi/oauth/request_token?device_uid=test-device", null, 200), 0);
        assertTrue(call("GET", "/restapi/oauth/authorize?oauth_token=" + requestToken + "&consumer_key=k&auth_pin=0000", null, 200)
                .contains("id=\"error\" value=\"53\""));
        call("GET", "/restapi/oauth/authorize?oauth_token=" + requestToken + "&consumer_key=k&auth_pin=1234", null, 200);
        String access = call("POST", "/restapi/oauth/access_token", requestToken, 200);
        assertEquals("7", field(access, 2));
        assertEquals("1001", field(access, 3));
        assertTrue(call("GET", "/restapi/rest/7/1001/profiles/1001", field(access, 0), 200).contains("\"name\":\"Alex\""));
        call("GET", "/restapi/rest/7/1001/profiles/1001", "not-a-token", 401);
    }

    private static String field(String form, int index) {
        return form.split("&")[index].split("=")[1];
    }

    private String call(String method, String path, String token, int status) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(middleware.base() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"k\"" + (token == null ? "" : ", oauth_token=\"" + token + "\""));
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        assertEquals(status, c.getResponseCode());
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
