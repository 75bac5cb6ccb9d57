package tv.fenlebex.library.managers.media;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: a film's trailer plays on the native player once the surface is there, then pauses
 * and stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPlayerManagerTest {

    @Test
    public void playsTrailerOnceSurfaceIsReady() throws Exception {
        LoggedInApp.get();
        // the host's player knows every stream as a one-minute clip
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();

        assertTrue(LoggedInApp.offMain(() -> {
            VodContentDetailsDto film = VodManagerImpl.getInstance().getContentDetails("v1");
            MediaDto media = film.getMediaList().get(0);
            return player.playContent(new ResourcedContentRequest(MediaType2.MOVIE_TRAILER, film.getTitle(),
                    media.getMediaId(), 1, 0, media.getPreviews()));
        }));
        String url = player.getMediaUrl();

        surface.surfaceCreated(surface.getHolder());
        for (int i = 0; i < 100 && player.getState() != PlaybackState.PLAYING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(PlaybackState.PLAYING, player.getState());
        assertTrue(url.contains("trailer"));

        player.closeSession();
        assertEquals(PlaybackState.PAUSED, player.getState());
        player.stop();
        assertEquals(PlaybackState.STOPPED, player.getState());
    }
}
