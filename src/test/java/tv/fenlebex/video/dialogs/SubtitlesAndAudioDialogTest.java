/*
 * Opens the player's subtitles and audio dialog through ContentActions.showVideoDialog, giving it
 * a listener that offers one subtitle track and two audio tracks. The test waits for the dialog's
 * view and its two audio rows, clicks the second row, and checks that onAudioSelected was called
 * exactly once, with index 1.
 */
package tv.fenlebex.video.dialogs;

import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.video.tracks.TrackSelectionListener;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.LoggedInMain.fragment;

/** The subtitles and audio picker of the player (YELLOW key, subtitles icon) as ContentActions opens it. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesAndAudioDialogTest {

    @Rule
    public final LoggedInMain app = new LoggedInMain();

    /** J11: the stream's tracks are listed and picking an audio track hands its index to the player side. */
    @Test
    public void listsTracksAndPicksAudio() {
        MainActivity main = app.start();
        // Records every index passed to onAudioSelected, so the assertion also catches a missing
        // or repeated callback.
        final List<Integer> picked = new ArrayList<>();
        ContentActions.showVideoDialog(main, new TrackSelectionListener() {
            @Override
            public StreamList getSubtitleStreams() {
                return new StreamList(0, Arrays.asList(new StreamTrack("en", 0)));
            }

            @Override
            public StreamList getAudioStreams() {
                // Two audio tracks, with indexes 0 and 1, so the dialog's audio layout should end
                // up with two rows.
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

        // Both the fragment and its view are checked, because the fragment can be found before its
        // view exists.
        runUntil("the dialog", () -> fragment(main, SubtitlesAndAudioDialog.class) != null
                && fragment(main, SubtitlesAndAudioDialog.class).getView() != null);
        ViewGroup audios = fragment(main, SubtitlesAndAudioDialog.class).getView().findViewById(R.id.dialog_audio_layout);
        // The audio rows may be added after the view exists, so their count is polled.
        runUntil("the audio tracks", () -> audios.getChildCount() == 2);
        // The second row belongs to the track with index 1.
        audios.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), picked);
    }
}
