/*
 * Tests the signed REST client OkHttpRestApi, first against the logged-in middleware and then
 * through parseError alone. A call signed with the user's consumer succeeds, while one carrying an
 * expired token is refused with 401 and USER_TOKEN_NOT_VALID is announced. parseError turns a
 * refused timestamp inside a 401 into 418, and a 451 into the GEO_BLOCKED event.
 */
package tv.fenlebex.library.managers.rest.impl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OkHttpRestApiTest {

    private Core.Session session;

    @After
    public void logout() throws Exception {
        // The second test only calls Core.start and never sets session, so the field can be null
        // here.
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void signedCallsReachTheMiddlewareAndARefusedTokenIsAnnounced() throws Exception {
        session = Core.login();
        UserProfile user = session.user;
        // Worked example: for region 5 and profile 7 the path is /restapi/rest/5/7/profiles/7, the
        // user's own profile.
        String url = session.middleware.base() + "/restapi/rest/" + user.getRegionId() + "/" + user.getProfileId() + "/profiles/" + user.getProfileId();

        OkHttpRestApi.getInstance().resetClient();
        // The body of the user's profile is expected to hold a "name" field.
        assertTrue(OkHttpRestApi.getInstance().get6(url).getBody().contains("\"name\""));

        Core.Recorder app = new Core.Recorder();
        EventBus.getInstance().register(app, ManagerEvent.USER_TOKEN_NOT_VALID);
        // The key and secret are the user's, so only the token differs from a valid call.
        Consumer stale = new Consumer(user.getConsumer().getConsumerKey(), user.getConsumer().getConsumerSecret());
        stale.setToken("expired", "expired");
        // the client is built by the first call after a reset: a manager's call on another thread
        // may take that turn with the user's own token, so the stale call is tried again
        RestApiException refused = null;
        for (int i = 0; i < 5 && refused == null; i++) {
            OkHttpRestApi.getInstance().resetClient();
            try {
                OkHttpRestApi.getInstance().get4(url, null, stale);
            } catch (RestApiException e) {
                refused = e;
            }
        }
        assertNotNull(refused);
        // The refusal carries HTTP 401, the status the token check answers with.
        assertEquals(401, refused.getStatusCode());
        Core.waitFor(() -> app.events.contains(ManagerEvent.USER_TOKEN_NOT_VALID));
    }

    @Test
    public void aRefusedTimestampMeansAWrongClockAndGeoBlockingIsAnnounced() throws Exception {
        Core.start();
        // The cast reaches parseError, which is called directly with a body and a status.
        OkHttpRestApi api = (OkHttpRestApi) OkHttpRestApi.getInstance();
        // The "timestamp_refused" message inside a 401 is turned into status 418, telling a wrong
        // clock apart from a bad token.
        assertEquals(418, api.parseError("{\"errors\":[{\"errorMessage\":\"timestamp_refused\"}]}", 401).getStatusCode());

        Core.Recorder app = new Core.Recorder();
        EventBus.getInstance().register(app, true, ManagerEvent.GEO_BLOCKED);
        // The status stays 451, and the GEO_BLOCKED event is dispatched on the side.
        assertEquals(451, api.parseError("{}", 451).getStatusCode());
        Core.waitFor(() -> app.events.contains(ManagerEvent.GEO_BLOCKED));
    }
}
