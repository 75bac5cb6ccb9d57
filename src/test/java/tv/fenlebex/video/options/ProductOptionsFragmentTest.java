package tv.fenlebex.video.options;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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


import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.runUntil;

/** The VOD options dialog as the VOD screens open it through PlayerDialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProductOptionsFragmentTest {

    private Core.Session session;
    private ActivityController<MainActivity> controller;

    @Before
    public void login() throws Exception {
        session = Core.login();
        // A fresh start of the app: the VOD client learns this middleware's address anew.
        StandInSession.forget(GraphQLClient.class, "instance");
    }

    @After
    public void logout() throws Exception {
        // the screens of one test must not call the middleware of the next
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.close();
    }

    /** J22: the dialog loads the film's details and lists the actions the film allows. */
    @Test
    public void showsFilmDetailsAndActions() throws Exception {
        MainActivity main = startMain();
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c11").get(0));
        PlayerDialogs.showVodDialog(film, main);

        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        View view = dialog(main).getView();
        runUntil("the title", () -> film.getTitle().equals(((TextView) view.findViewById(R.id.content_title)).getText().toString()));
        ContentOptionsActionsLayout actions = view.findViewById(R.id.actions_container);
        runUntil("the actions", actions::hasActions);
        // each line shows its own value of the stand-in's film
        assertEquals("A lighthouse keeper and a lost ship.", text(view, R.id.content_description));
        assertTrue(text(view, R.id.content_properties), text(view, R.id.content_properties).contains("104 "));
        assertTrue(text(view, R.id.content_properties), text(view, R.id.content_properties).endsWith("Drama"));
        assertEquals(": N. Varga", text(view, R.id.content_director));
        assertEquals(": E. Stone, J. Park", text(view, R.id.content_cast));
        assertEquals("English\nGerman", text(view, R.id.content_options_available_audios));
        assertEquals("English", text(view, R.id.content_options_available_subtitles));
    }

    /** J23: OK on a playing film opens its details with the title and the actions. */
    @Test
    public void okOnAPlayingFilmShowsItsDetails() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = startMain();
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c11").get(0));
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        ContentOptionsActionsLayout actions = dialog(main).getView().findViewById(R.id.actions_container);
        runUntil("the trailer action", () -> action(actions, ContentAction.WATCH_TRAILER) != null);
        action(actions, ContentAction.WATCH_TRAILER).getClickListener().onClick(actions);
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the trailer", () -> String.valueOf(player.getMediaUrl()).contains("trailer"));
        // the host makes the player's surface, as Android does for the shown video view
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        runUntil("the trailer playing", () -> player.getState() == PlaybackState.PLAYING);
        ProductOptionsFragment played = dialog(main);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        runUntil("the details", () -> dialog(main) != played && dialog(main).getView() != null);
        View view = dialog(main).getView();
        runUntil("the title", () -> film.getTitle().equals(text(view, R.id.content_title)));
        ContentOptionsActionsLayout details = view.findViewById(R.id.actions_container);
        runUntil("the actions", details::hasActions);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** J20: the trailer action plays the film's trailer in front of the dashboard. */
    @Test
    public void trailerActionPlaysTheTrailer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = startMain();
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c11").get(0));
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        ContentOptionsActionsLayout actions = dialog(main).getView().findViewById(R.id.actions_container);
        runUntil("the trailer action", () -> action(actions, ContentAction.WATCH_TRAILER) != null);

        action(actions, ContentAction.WATCH_TRAILER).getClickListener().onClick(actions);
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the trailer", () -> player.getMediaUrl() != null && player.getMediaUrl().contains("trailer"));
        assertTrue(!main.isDashboardVisible());
    }

    /** J1 for films: the play action of a film free in the subscriber's package plays it in front of the dashboard. */
    @Test
    public void playActionPlaysAFreeFilm() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        session.middleware.setSubscribed("basic");
        MainActivity main = startMain();
        // the subscribed channel starts behind the dashboard once the player has its surface
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the channel", () -> player.getMediaUrl() != null);
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        runUntil("the channel playing", () -> player.getState() == PlaybackState.PLAYING);
        VodContentDto film = background(() -> VodManagerImpl.getInstance().getContentsForCategory("c2").get(0));
        assertEquals("The Paper Fox", film.getTitle());
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        ContentOptionsActionsLayout actions = dialog(main).getView().findViewById(R.id.actions_container);
        runUntil("the play action", () -> action(actions, ContentAction.PLAY) != null);

        action(actions, ContentAction.PLAY).getClickListener().onClick(actions);
        runUntil("the film", () -> player.getMediaUrl().contains("v4"));
        assertTrue(!main.isDashboardVisible());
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

    /** The dialog opened last. */
    private static ProductOptionsFragment dialog(MainActivity main) {
        ProductOptionsFragment last = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductOptionsFragment) {
                last = (ProductOptionsFragment) f;
            }
        }
        return last;
    }

    private MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("IS_AUTHORIZATION", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        runUntil("Home", () -> main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content) instanceof DashboardFragment);
        return main;
    }
}
