package tv.fenlebex;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fasternet.stb.R;

import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.runUntil;

/**
 * MainActivity as the user reaches it, a rule of the test: before it, the default profile logs in
 * on a stand-in middleware (Core.login); after it, the screens the test started stop, then the
 * session closes: the screens of one test must not call the middleware of the next.
 */
public final class LoggedInMain extends ExternalResource {

    public Core.Session session;
    private ActivityController<MainActivity> controller;
    private final boolean fetchProfiles;

    public LoggedInMain() {
        this(false);
    }

    /** With fetchProfiles the login syncs the profiles from the middleware, as the login screen's does. */
    public LoggedInMain(boolean fetchProfiles) {
        this.fetchProfiles = fetchProfiles;
    }

    @Override
    protected void before() throws Exception {
        // A fresh start of the app: neither the channel last watched nor anything cached from
        // another test's middleware is left, and the VOD client learns this middleware's address anew.
        Core.start();
        StandInSession.forget(ChannelManagerImpl.class, "instance");
        for (CacheKey key : CacheKey.values()) {
            CacheManagerImpl.getInstance().removeGroup(key);
        }
        session = Core.login(fetchProfiles);
        StandInSession.forget(GraphQLClient.class, "instance");
    }

    /** MainActivity as the login starts it, on Home. */
    public MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("IS_AUTHORIZATION", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        runUntil("Home", () -> main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content) instanceof DashboardFragment);
        return main;
    }

    /** The lifecycle of the MainActivity that start() made, to pause, resume or send it an intent. */
    public ActivityController<MainActivity> controller() {
        return controller;
    }

    /** On Home, the current channel playing behind the dashboard once the host makes the player's surface. */
    public MainActivity startPlaying() {
        MainActivity main = start();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the channel", () -> player.getMediaUrl() != null);
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        runUntil("the channel playing", () -> player.getState() == PlaybackState.PLAYING);
        return main;
    }

    @Override
    protected void after() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that fails to close is not what these tests check
            }
        }
        // the event bus holds its listeners weakly: the closed screens must not answer the next test's events
        System.gc();
        try {
            session.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first film of the VOD category. */
    public static VodContentDto film(String category) throws Exception {
        return background(() -> VodManagerImpl.getInstance().getContentsForCategory(category).get(0));
    }

    /** Opens the film's details as the VOD screens do; their actions. */
    public static ContentOptionsActionsLayout details(MainActivity main, VodContentDto film) {
        PlayerDialogs.showVodDialog(film, main);
        runUntil("the details", () -> fragment(main, ProductOptionsFragment.class) != null
                && fragment(main, ProductOptionsFragment.class).getView() != null);
        return fragment(main, ProductOptionsFragment.class).getView().findViewById(R.id.actions_container);
    }

    /** Chooses the action once the details list it. */
    public static void choose(ContentOptionsActionsLayout actions, ContentAction wanted) {
        runUntil("the action " + wanted, () -> action(actions, wanted) != null);
        action(actions, wanted).getClickListener().onClick(actions);
    }

    /** The action the details list, or null. */
    public static ClickAction action(ContentOptionsActionsLayout actions, ContentAction wanted) {
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            ClickAction action = (ClickAction) actions.getAdapter().getItem(i);
            if (action.getItem() == wanted) {
                return action;
            }
        }
        return null;
    }

    /** The fragment of the type opened last. */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        T last = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                last = type.cast(f);
            }
        }
        return last;
    }
}
