/*
 * Drives MediaPlayerManager against Robolectric's ShadowMediaPlayer for a film's trailer. In one
 * test the stream opens and plays, then closeSession pauses it and stop stops it. In the other
 * every candidate stream is made to fail, and a PLAYER_ERROR event plus a STOPPED state are
 * expected. Both tests log in, fetch content "v1" off the main thread, and only then create the
 * player surface. Queued main-thread work is run by idling the main looper in a bounded loop.
 */
package tv.fenlebex.library.managers.media;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import tv.fenlebex.library.managers.AwaitedEvents;
import tv.fenlebex.library.managers.LoggedInApp;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        // The cast exposes surfaceCreated, which the test calls itself to hand the player a
        // surface.
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();

        // The content lookup and playContent run via LoggedInApp.offMain, away from the main
        // thread; the outer assert checks that playContent returned true.
        assertTrue(LoggedInApp.offMain(() -> {
            VodContentDetailsDto film = VodManagerImpl.getInstance().getContentDetails("v1");
            MediaDto media = film.getMediaList().get(0);
            return player.playContent(new ResourcedContentRequest(MediaType2.MOVIE_TRAILER, film.getTitle(),
                    media.getMediaId(), 1, 0, media.getPreviews()));
        }));
        // The URL is read right after playContent, before any surface exists, and is checked later
        // for a trailer stream.
        String url = player.getMediaUrl();

        // Playback is expected to go on only once the surface exists, so this call starts the wait
        // for PLAYING.
        surface.surfaceCreated(surface.getHolder());
        // At most 100 rounds, each running queued main-thread tasks and then sleeping 20 ms, so
        // the wait ends after about two seconds plus idle time.
        for (int i = 0; i < 100 && player.getState() != PlaybackState.PLAYING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(PlaybackState.PLAYING, player.getState());
        assertTrue(url.contains("trailer"));

        // closeSession leaves the player paused, not stopped; stop is the call that reaches
        // STOPPED.
        player.closeSession();
        assertEquals(PlaybackState.PAUSED, player.getState());
        player.stop();
        assertEquals(PlaybackState.STOPPED, player.getState());
    }

    /** A stream the player can't open is reported as a player error instead of waiting for ever. */
    @Test
    public void reportsStreamThatCannotBeOpened() throws Exception {
        LoggedInApp.get();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        // The event collector exists before playback starts, so an error dispatched early is still
        // caught.
        AwaitedEvents errors = new AwaitedEvents(ManagerEvent.PLAYER_ERROR);

        ResourcedContentRequest trailer = LoggedInApp.offMain(() -> {
            VodContentDetailsDto film = VodManagerImpl.getInstance().getContentDetails("v1");
            MediaDto media = film.getMediaList().get(0);
            return new ResourcedContentRequest(MediaType2.MOVIE_TRAILER, film.getTitle(),
                    media.getMediaId(), 1, 0, media.getPreviews());
        });
        // findResources with the same request yields the candidate streams. Every one is made to
        // throw IOException when set as a data source, so whichever the manager picks fails.
        for (MediaResource resource : LoggedInApp.offMain(() -> MediaResourceProvider.getInstance().findResources(trailer, false))) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(resource.getSrc()), new IOException("unreachable"));
        }
        // playContent still returns true: the failure shows only later, once the surface exists
        // and the stream is opened.
        assertTrue(LoggedInApp.offMain(() -> player.playContent(trailer)));

        surface.surfaceCreated(surface.getHolder());
        Event error = null;
        // errors.next(0) is polled once per round, so the loop ends as soon as an error arrives or
        // after 100 rounds.
        for (int i = 0; i < 100 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            error = errors.next(0);
            Thread.sleep(20);
        }
        assertNotNull(error);
        // After the failed open the player ends STOPPED instead of waiting in another state.
        assertEquals(PlaybackState.STOPPED, player.getState());
    }
}
