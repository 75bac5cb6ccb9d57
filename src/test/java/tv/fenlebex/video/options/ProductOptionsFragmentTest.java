package tv.fenlebex.video.options;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.mycontent.views.CornerRibbonDrawable;
import tv.fenlebex.video.adapters.VodPosterAdapter;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.LoggedInMain.choose;
import static tv.fenlebex.LoggedInMain.details;
import static tv.fenlebex.LoggedInMain.film;
import static tv.fenlebex.LoggedInMain.fragment;

/** The VOD options dialog as the VOD screens open it through PlayerDialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProductOptionsFragmentTest {

    @Rule
    public final LoggedInMain app = new LoggedInMain();

    /** J22: the dialog loads the film's details and lists the actions the film allows. */
    @Test
    public void showsFilmDetailsAndActions() throws Exception {
        MainActivity main = app.start();
        VodContentDto film = film("c11");
        ContentOptionsActionsLayout actions = details(main, film);

        View view = dialog(main).getView();
        runUntil("the title", () -> film.getTitle().equals(((TextView) view.findViewById(R.id.content_title)).getText().toString()));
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
        MainActivity main = app.start();
        VodContentDto film = film("c11");
        MediaPlayerManager player = playTrailer(main, film);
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

    /** A series' details show its episodes in the strip below, sorted by title. */
    @Test
    public void seriesDetailsShowItsEpisodes() throws Exception {
        MainActivity main = app.start();
        VodContentDto series = film("c3");
        assertEquals("Small Town Files", series.getTitle());
        details(main, series);

        RecyclerView strip = dialog(main).getView().findViewById(R.id.content_options_bottom_strip_recycler_view);
        runUntil("the episodes", () -> strip.getChildCount() == 3);
        List<VodContentDetailsDto> episodes = ((VodPosterAdapter) strip.getAdapter()).getItems();
        assertEquals("Small Town Files: The Fair", episodes.get(0).getTitle());
        assertEquals("Small Town Files: The Mill", episodes.get(1).getTitle());
        assertEquals("Small Town Files: The Well", episodes.get(2).getTitle());
    }

    /** The pre-order ribbon of the options fills its corner, above the diagonal, not its whole box. */
    @Test
    public void preOrderRibbonFillsOneCorner() {
        MainActivity main = app.start();
        CornerRibbonDrawable ribbon = new CornerRibbonDrawable(main);
        ribbon.setBounds(0, 0, 40, 20);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

        ribbon.draw(new Canvas(bitmap));

        assertNotEquals(0, bitmap.getPixel(36, 2));
        assertEquals(0, bitmap.getPixel(3, 17));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** J20: the trailer action plays the film's trailer in front of the dashboard. */
    @Test
    public void trailerActionPlaysTheTrailer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = app.start();

        playTrailer(main, film("c11"));
        assertTrue(!main.isDashboardVisible());
    }

    /** The trailer action from the film's details, until the player has the trailer. */
    private static MediaPlayerManager playTrailer(MainActivity main, VodContentDto film) {
        choose(details(main, film), ContentAction.WATCH_TRAILER);
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the trailer", () -> String.valueOf(player.getMediaUrl()).contains("trailer"));
        return player;
    }

    /** J1 for films: the play action of a film free in the subscriber's package plays it in front of the dashboard. */
    @Test
    public void playActionPlaysAFreeFilm() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.session.middleware.setSubscribed("basic");
        // the subscribed channel starts behind the dashboard once the player has its surface
        MainActivity main = app.startPlaying();
        VodContentDto film = film("c2");
        assertEquals("The Paper Fox", film.getTitle());
        ContentOptionsActionsLayout actions = details(main, film);

        choose(actions, ContentAction.PLAY);
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the film", () -> player.getMediaUrl().contains("v4"));
        assertTrue(!main.isDashboardVisible());
    }

    /** The dialog opened last. */
    private static ProductOptionsFragment dialog(MainActivity main) {
        return fragment(main, ProductOptionsFragment.class);
    }
}
