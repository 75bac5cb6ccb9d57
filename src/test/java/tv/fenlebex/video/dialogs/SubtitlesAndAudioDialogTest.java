package tv.fenlebex.video.dialogs;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.graphQL.impl.GraphQLClient;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.video.tracks.TrackSelectionListener;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static tv.fenlebex.Flows.runUntil;

/** The subtitles and audio picker of the player (YELLOW key, subtitles icon) as ContentActions opens it. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesAndAudioDialogTest {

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.close();
    }

    /** J11: the stream's tracks are listed and picking an audio track hands its index to the player side. */
    @Test
    public void listsTracksAndPicksAudio() {
        MainActivity main = startMain();
        final List<Integer> picked = new ArrayList<>();
        ContentActions.showVideoDialog(main, new TrackSelectionListener() {
            @Override
            public StreamList getSubtitleStreams() {
                return new StreamList(0, Arrays.asList(new StreamTrack("en", 0)));
            }

            @Override
            public StreamList getAudioStreams() {
                return new StreamList(0, Arrays.asList(new StreamTrack("en", 0), new StreamTrack("de", 1)));
            }

            @Override
            public void onSubtitleSelected(int index) {
            }

            @Override
            public void onAudioSelected(int index) {
                picked.add(index);
            }
        }, false);

        runUntil("the dialog", () -> dialog(main) != null && dialog(main).getView() != null);
        ViewGroup audios = dialog(main).getView().findViewById(R.id.dialog_audio_layout);
        runUntil("the audio tracks", () -> audios.getChildCount() == 2);
        audios.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), picked);
    }

    private static SubtitlesAndAudioDialog dialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubtitlesAndAudioDialog) {
                return (SubtitlesAndAudioDialog) f;
            }
        }
        return null;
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
