package tv.fenlebex.video.options;

import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VOD options dialog as the VOD screens open it through PlayerDialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProductOptionsFragmentTest {

    private Core.Session session;

    @Before
    public void login() throws Exception {
        session = Core.login();
        // A fresh start of the app: the VOD client learns this middleware's address anew.
        StandInSession.forget(GraphQLClient.class, "instance");
    }

    @After
    public void logout() throws Exception {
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
    }

    private static ProductOptionsFragment dialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductOptionsFragment) {
                return (ProductOptionsFragment) f;
            }
        }
        return null;
    }

    private static MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("IS_AUTHORIZATION", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runUntil("Home", () -> main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content) instanceof DashboardFragment);
        return main;
    }

    private static <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        runUntil("background work", task::isDone);
        return task.get();
    }

    private static void runUntil(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
