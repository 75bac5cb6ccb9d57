/*
 * Gives MediaResourceProvider a hand-made list of three streams for a movie and checks that one
 * survives the set-top box filter. The list is parsed with Gson from JSON whose field names match
 * MediaResource. The check runs via LoggedInApp.offMain after login.
 */
package tv.fenlebex.library.managers.media;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;

import static org.junit.Assert.assertEquals;

/**
 * Stream choice: of a content's streams the set-top box keeps those made for it in a protocol its
 * player plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaResourceProviderTest {

    @Test
    public void keepsStreamsOfThisDeviceAndItsProtocols() throws Exception {
        LoggedInApp app = LoggedInApp.get();
        // offMain needs a value back, so the lambda returns null after the check.
        LoggedInApp.offMain(() -> {
            check(app);
            return null;
        });
    }

    private void check(LoggedInApp app) throws Exception {
        // Only the instance is created here; its return value is not used.
        MediaPlayerManager.getInstance();

        // Worked example: m.ts lists STB but uses the http stack, phone.m3u8 uses hls but lists
        // only MOBILE, and box.m3u8 uses hls and has STB among its comma-separated profiles. So
        // only box.m3u8 is expected to remain.
        List<MediaResource> streams = new Gson().fromJson("["
                + "{\"src\":\"http://127.0.0.1/m.ts\",\"protocolStack\":\"http\",\"profiles\":\"STB\",\"oTag\":\"a\"},"
                + "{\"src\":\"http://127.0.0.1/phone.m3u8\",\"protocolStack\":\"hls\",\"profiles\":\"MOBILE\",\"oTag\":\"b\"},"
                + "{\"src\":\"http://127.0.0.1/box.m3u8\",\"protocolStack\":\"hls\",\"profiles\":\"STB,TABLET\",\"oTag\":\"c\"}]",
                new TypeToken<List<MediaResource>>() { }.getType());
        // The request wraps the parsed streams as the content's resources under MOVIE type and
        // content id "v1".
        List<MediaResource> movie = MediaResourceProvider.getInstance().findResources(
                new ResourcedContentRequest(MediaType2.MOVIE, "Harbour Lights", "v1", 1, 0, streams), false);
        assertEquals(1, movie.size());
        assertEquals("http://127.0.0.1/box.m3u8", movie.get(0).getSrc());
    }
}
