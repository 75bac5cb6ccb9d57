/*
 * Robolectric tests that play the film c2 through the logged-in app and check its bookmarks, its
 * resume point and a film pushed from another device. Each test starts the app already playing,
 * chooses the film's play action from its details, and polls the shared MediaPlayerManager
 * singleton with runUntil until state, URL or position match. Bookmarks are read through
 * BookmarkManagerImpl, and the info overlay is looked up inside the VideoFragment's child
 * fragments. Before each test, every media source gets a fixed duration and the subscriber gets
 * the basic package, which the film's play action needs.
 */
package tv.fenlebex.video;

import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.video.layouts.BookmarksContainerLayout;
import tv.fenlebex.video.layouts.VODSeekBarLayout;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.LoggedInMain.choose;
import static tv.fenlebex.LoggedInMain.details;
import static tv.fenlebex.LoggedInMain.film;

/** A film playing in front of the dashboard: its bookmarks, and a film sent from another device. */
@RunWith(RobolectricTestRunner.class)
public class FilmPlaybackTest {

    @Rule
    public final LoggedInMain app = new LoggedInMain();

    @Before
    public void subscribe() {
        // Every data source reports a duration of 600000 ms and no preparation delay, so each
        // stream prepares at once and has room for the seeks below.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        app.session.middleware.setSubscribed("basic");
    }

    /** Issue 15.5: the red key and pause leave bookmarks; playing the film again starts at the pause. */
    @Test
    public void redKeyAndPauseLeaveBookmarksAndPlayResumesAtThePause() throws Exception {
        MainActivity main = app.startPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        playFreeFilm(main);
        // startPlaying leaves another stream playing, so PLAYING alone is not enough; the URL
        // check waits until the film's own stream is in the player.
        runUntil("the film playing", () -> player.getState() == PlaybackState.PLAYING && player.getMediaUrl().contains("v4"));
        player.seekToPosition(SeekMode.ABSOLUTE, 120);
        runUntil("the seek", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 120);
        // the player reports its position once a second
        runUntil("the position on the bar", () -> {
            // Each poll moves the main looper's clock on by a second, so the player's periodic
            // position update fires and reaches the seek bar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return find(overlay(main).getView(), VODSeekBarLayout.class).getCurrentProgress() >= 120;
        });

        // The bookmark is made at a position of at least 120, which the seek bar has already
        // shown.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        runUntil("the red key's bookmark", () -> bookmark(BookmarkCallback.USER) != null);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runUntil("the pause's bookmark", () -> bookmark(BookmarkCallback.SYSTEM) != null);

        // The film is chosen again from its details. Passing the position check shows playback
        // resumed from the pause rather than from the start.
        playFreeFilm(main);
        runUntil("the film from the pause", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 120);
    }

    /** Video job 18: choosing a bookmark's marker moves the player back to the bookmark. */
    @Test
    public void chosenBookmarkSeeksThePlayer() throws Exception {
        MainActivity main = app.startPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        playFreeFilm(main);
        runUntil("the film playing", () -> player.getState() == PlaybackState.PLAYING && player.getMediaUrl().contains("v4"));
        player.seekToPosition(SeekMode.ABSOLUTE, 120);
        runUntil("the position on the bar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return find(overlay(main).getView(), VODSeekBarLayout.class).getCurrentProgress() >= 120;
        });
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        runUntil("the red key's bookmark", () -> bookmark(BookmarkCallback.USER) != null);
        // The offset is read before the seek to 400, so it still holds the bookmark's position
        // when the listener is called.
        int offset = bookmark(BookmarkCallback.USER).getOffset();
        player.seekToPosition(SeekMode.ABSOLUTE, 400);
        runUntil("the seek", () -> player.getCurrentPosition() >= 400);

        // as a tap on the bookmark's marker does, on the main thread
        ((BookmarksContainerLayout.OnSeekToBookmarkListener) overlay(main)).onSeekToBookmark(offset);
        // A position below 400 can only come from the player moving back toward the bookmark's
        // offset.
        runUntil("the player at the bookmark", () -> player.getCurrentPosition() < 400);
    }

    /** Issue 15.8: a film pushed from another device plays at the given position. */
    @Test
    public void pushedFilmPlaysAtThePosition() throws Exception {
        MainActivity main = app.startPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // This device's uid is the address the message below is posted to.
        String device = DeviceManagerImpl.getInstance().getDeviceUid();
        String media = background(() -> VodManagerImpl.getInstance().getContentDetails("v4").getMediaList().get(0).getMediaId());
        runUntil("the pushed film", () -> {
            // The message is posted again on each round of runUntil. Each round waits up to 1000
            // ms for the film's URL, and a false result makes runUntil try once more.
            app.session.middleware.postMessage(device, "{\"type\":\"COMMAND_INVOKE\",\"senderId\":\"phone\",\"id\":\"f1\","
                    + "\"body\":{\"command\":\"vod-movie-playout\",\"arguments\":[\"" + media + "\",\"90000\"]}}");
            // getMediaUrl is checked for null before contains is called on it.
            return waitFor(() -> player.getMediaUrl() != null && player.getMediaUrl().contains("v4"), 1000);
        });
        runUntil("the position", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 90);
        // The pushed film plays in front of the dashboard.
        assertFalse(main.isDashboardVisible());
    }

    /**
     * Returns the overlay child fragment of the first VideoFragment found, or null when no
     * VideoFragment is attached. The callers use the overlay's view and, through a cast, its
     * bookmark listener.
     */
    private static Fragment overlay(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.video_info_overlay_fragment);
            }
        }
        return null;
    }

    /**
     * Returns the first movie bookmark of the given type, or null when there is none; runUntil
     * polls it until it is non-null.
     */
    private Bookmark bookmark(BookmarkCallback type) throws Exception {
        List<Bookmark> bookmarks = background(() -> BookmarkManagerImpl.getInstance().getBookmarks(MediaType2.MOVIE));
        for (Bookmark b : bookmarks) {
            if (b.getType() == type) {
                return b;
            }
        }
        return null;
    }

    /** The play action of the film free in the basic package, from its options dialog. */
    private static void playFreeFilm(MainActivity main) throws Exception {
        choose(details(main, film("c2")), ContentAction.PLAY);
    }

    /** Runs the main looper until the condition holds or the time is up; true if it holds. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        // The condition is checked before any idling, so a condition already true returns at once.
        // Each later round runs the main looper's pending messages and sleeps 20 ms, and false
        // comes only after the deadline has passed.
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
