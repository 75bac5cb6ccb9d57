package tv.fenlebex.video;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.VODSeekBarLayout;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.runUntil;

/** A film playing in front of the dashboard: its bookmarks, and a film sent from another device. */
@RunWith(RobolectricTestRunner.class)
public class FilmPlaybackTest {

    private Core.Session session;
    private ActivityController<MainActivity> controller;

    @Before
    public void login() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        session = Core.login();
        // A fresh start of the app: the VOD client learns this middleware's address anew.
        StandInSession.forget(GraphQLClient.class, "instance");
        session.middleware.setSubscribed("basic");
    }

    @After
    public void logout() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.close();
    }

    /** Issue 15.5: the red key and pause leave bookmarks; playing the film again starts at the pause. */
    @Test
    public void redKeyAndPauseLeaveBookmarksAndPlayResumesAtThePause() throws Exception {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        playFreeFilm(main);
        runUntil("the film playing", () -> player.getState() == PlaybackState.PLAYING && player.getMediaUrl().contains("v4"));
        player.seekToPosition(SeekMode.ABSOLUTE, 120);
        runUntil("the seek", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 120);
        // the player reports its position once a second
        runUntil("the position on the bar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return find(overlay(main).getView(), VODSeekBarLayout.class).getCurrentProgress() >= 120;
        });

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        runUntil("the red key's bookmark", () -> bookmark(BookmarkCallback.USER) != null);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runUntil("the pause's bookmark", () -> bookmark(BookmarkCallback.SYSTEM) != null);

        playFreeFilm(main);
        runUntil("the film from the pause", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 120);
    }

    /** Issue 15.8: a film pushed from another device plays at the given position. */
    @Test
    public void pushedFilmPlaysAtThePosition() throws Exception {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        String device = DeviceManagerImpl.getInstance().getDeviceUid();
        String media = background(() -> VodManagerImpl.getInstance().getContentDetails("v4").getMediaList().get(0).getMediaId());
        runUntil("the pushed film", () -> {
            session.middleware.postMessage(device, "{\"type\":\"COMMAND_INVOKE\",\"senderId\":\"phone\",\"id\":\"f1\","
                    + "\"body\":{\"command\":\"vod-movie-playout\",\"arguments\":[\"" + media + "\",\"90000\"]}}");
            return waitFor(() -> player.getMediaUrl() != null && player.getMediaUrl().contains("v4"), 1000);
        });
        runUntil("the position", () -> player.getState() == PlaybackState.PLAYING && player.getCurrentPosition() >= 90);
        assertFalse(main.isDashboardVisible());
    }

    private static Fragment overlay(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.video_info_overlay_fragment);
            }
        }
        return null;
    }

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
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c2").get(0));
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        ContentOptionsActionsLayout actions = dialog(main).getView().findViewById(R.id.actions_container);
        runUntil("the play action", () -> action(actions, ContentAction.PLAY) != null);
        action(actions, ContentAction.PLAY).getClickListener().onClick(actions);
    }

    private static ClickAction action(ContentOptionsActionsLayout actions, ContentAction wanted) {
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            ClickAction action = (ClickAction) actions.getAdapter().getItem(i);
            if (action.getItem() == wanted) {
                return action;
            }
        }
        return null;
    }

    private static ProductOptionsFragment dialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductOptionsFragment) {
                return (ProductOptionsFragment) f;
            }
        }
        return null;
    }

    /** MainActivity of a subscriber to the basic package, the current channel playing behind the dashboard. */
    private MainActivity startMainPlaying() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("IS_AUTHORIZATION", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        runUntil("Home", () -> main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content) instanceof DashboardFragment);
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the channel", () -> player.getMediaUrl() != null);
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        runUntil("the channel playing", () -> player.getState() == PlaybackState.PLAYING);
        return main;
    }

    /** Runs the main looper until the condition holds or the time is up; true if it holds. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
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
