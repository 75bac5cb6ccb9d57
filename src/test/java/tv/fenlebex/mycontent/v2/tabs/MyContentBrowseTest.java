package tv.fenlebex.mycontent.v2.tabs;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.mycontent.presentation.MyContentLocalization;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The My Content v2 browse tab loads the logged-in profile's recordings from the stand-in
 * middleware (which holds none: its licence service refuses recording) and shows both sections
 * through the module's browse view, each with its empty message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FenlebexApplication.class)
public class MyContentBrowseTest {

    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void browseShowsTheSectionsLoadedFromTheMiddleware() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BrowseFragment browse = new BrowseFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("FRAGMENT_ID", 0);
        browse.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browse).commitNow();

        View progress = browse.getView().findViewById(R.id.progressBar);
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StandInSession.settle();

        MyContentLocalization texts = new MyContentLocalization();
        List<String> shown = texts(browse.getView());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(shown.contains(texts.string("browse.series_section.title")));
        assertTrue(shown.contains(texts.string("browse.singles_section.title")));
        assertTrue(shown.contains(texts.string("browse.series_section.empty")));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
