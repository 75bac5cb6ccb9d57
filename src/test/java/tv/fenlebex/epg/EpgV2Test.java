package tv.fenlebex.epg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.feature.epg.EpgComponent;
import tv.fenlebex.feature.epg.di.EpgSubcomponent;
import tv.fenlebex.feature.epg.model.channel.Channel;
import tv.fenlebex.feature.epg.view.EPGFragment;
import tv.fenlebex.feature.epg.view.EPGViewGroup;
import tv.fenlebex.feature.epg.viewModel.EpgViewModel;
import tv.fenlebex.feature.epg.viewModel.ProgramPosition;
import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.runUntil;

/** The V2 guide (EpgBaseFragment with the fast-draw grid), fed by the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
public class EpgV2Test {

    private Core.Session session;

    @Before
    public void login() throws Exception {
        session = Core.login();
    }

    @After
    public void stop() throws Exception {
        session.close();
    }

    /** The grid gets the channels of the largest category and their programmes as the EpgManager gives them. */
    @Test
    public void gridShowsChannelsAndProgrammes() throws Exception {
        Host main = openGuide();
        EpgViewModel model = grid(main).getEpgViewModel();
        Channel channel = model.getChannel(0);
        // the grid starts on the day before within four hours after midnight; its first programme
        // may have begun the day before that day, so the day is the one it ends on
        Date firstDay = DateUtils3.startOfDay(new Date(model.getPrograms(0).get(0).getEndTime()));
        List<Program> served = background(() -> EpgManager.getInstance()
                .getProgramsForDates(new Date[]{firstDay}, Arrays.asList(channel.getId())).get(channel.getId()));
        assertEquals(served.get(0).getTitle(), model.getPrograms(0).get(0).getTitle());
        assertNotNull(model.getSelectedProgram());

        EPGViewGroup view = grid(main).requireView().findViewById(R.id.epgView);
        view.draw(new Canvas(Bitmap.createBitmap(1280, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(view.getScrollX() != 0);
    }

    /** Right selects the channel's next programme, down the programme of the next channel at that time. */
    @Test
    public void dpadMovesTheSelection() {
        Host main = openGuide();
        EpgViewModel model = grid(main).getEpgViewModel();
        EPGViewGroup view = grid(main).requireView().findViewById(R.id.epgView);
        ProgramPosition start = model.getSelectedProgramPosition();

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(start.getChannelIndex(), model.getSelectedProgramPosition().getChannelIndex());
        assertEquals(start.getProgramIndex() + 1, model.getSelectedProgramPosition().getProgramIndex());

        long time = model.getSelectedProgram().getStartTime();
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(start.getChannelIndex() + 1, model.getSelectedProgramPosition().getChannelIndex());
        assertTrue(model.getSelectedProgram().getStartTime() <= time && model.getSelectedProgram().getEndTime() >= time);
    }

    /** Down through the channels keeps the time the user is at: from the airing programme, each channel's programme airing now. */
    @Test
    public void downKeepsTheTimeTheUserIsAt() {
        Host main = openGuide();
        EpgViewModel model = grid(main).getEpgViewModel();
        EPGViewGroup view = grid(main).requireView().findViewById(R.id.epgView);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
            assertTrue(model.getSelectedProgram().getStartTime() <= now && model.getSelectedProgram().getEndTime() > now);
        }
    }

    private static Host openGuide() {
        Host main = Robolectric.buildActivity(Host.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(CONTENT, new EpgBaseFragment()).commitNow();
        runUntil("the grid's data", () -> grid(main) != null && grid(main).getEpgViewModel().hasData()
                && grid(main).getEpgViewModel().getSelectedProgram() != null);
        return main;
    }

    private static final int CONTENT = 0x7f0f0001;

    /** Hosts the guide as MainActivity does: a content frame, and the EPG injector from the application. */
    public static class Host extends FragmentActivity implements EpgComponent {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(CONTENT);
            setContentView(content);
        }

        @Override
        public EpgSubcomponent subcomponent() {
            return ((FenlebexApplication) getApplication()).getEpgComponent().subcomponent();
        }
    }

    private static Fragment content(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(CONTENT);
    }

    private static EPGFragment grid(FragmentActivity main) {
        return (EPGFragment) content(main).getChildFragmentManager().findFragmentByTag(EPGFragment.class.getName());
    }
}
