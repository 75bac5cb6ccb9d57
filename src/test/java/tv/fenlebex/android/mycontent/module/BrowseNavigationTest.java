/*
 * Builds the browse view through PresenterFactory inside a plain FragmentActivity, binds it with
 * BrowseController to 6 series and 3 single collections, and presses D-pad keys into the view's
 * root to follow which card shows as focused. Focus is read from each RecordingCardView's own
 * state, collected by walking the view tree, so indexes run series first and singles after: 0 to 5
 * are series, 6 to 8 singles. A logged-in session runs for each test and is stopped after it. The
 * last test builds its own view to check how a single recording's air date is written.
 */
package tv.fenlebex.android.mycontent.module;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.android.mycontent.module.lib.MyContentActions;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys;
import tv.fenlebex.android.mycontent.module.lib.controller.browse.BrowseController;
import tv.fenlebex.android.mycontent.module.lib.model.ContentCollection;
import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.android.mycontent.module.presentation.PresenterFactory;
import tv.fenlebex.android.mycontent.module.presentation.RecordingCardView;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.mycontent.presentation.MyContentLocalization;
import tv.fenlebex.mycontent.presentation.MyContentStyles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browse view as My Content v2 joins it (PresenterFactory, BrowseController, the app's styles
 * and texts): with 4 columns, 6 series and 3 singles, DOWN from the partial last series row goes to
 * the first single, UP from there to the last series, and UP from the first row is left to the host
 * (the card loses its highlight).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FenlebexApplication.class)
public class BrowseNavigationTest {

    /**
     * Started logged in before the view is made, and stopped after each test.
     */
    private StandInSession session;
    private View root;

    @Before
    public void showBrowse() throws Exception {
        session = StandInSession.startLoggedIn();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RemoteKeys.BrowseView view = PresenterFactory.Companion.create(new MyContentStyles(activity.getResources()),
                new MyContentLocalization(), () -> { });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) view).commitNow();
        BrowseController controller = new BrowseController(view, new MyContentLocalization(), new NoActions());
        // One recording per collection; with 4 columns the series fill one row of 4 and a partial
        // row of 2 (cards 4 and 5).
        controller.bind(new ContentCollection(collections("series", 6), collections("single", 3)));
        // Puts the focus on card 0, where every key test starts.
        controller.selectFirstElement();
        root = ((Fragment) view).getView();
        // The root takes focus so key events dispatched to it reach the cards.
        root.requestFocus();
        // Runs pending main-looper work, such as posted layout and focus changes, before any card
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void rowMovesCrossBetweenSeriesAndSingles() {
        assertEquals(0, focusedCard());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN from card 0 keeps the column: 0 + 4 = 4.
        assertEquals(4, focusedCard());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Card 4 sits in the partial last series row, so DOWN crosses to the first single, index
        // 6.
        assertEquals(6, focusedCard());
        press(KeyEvent.KEYCODE_DPAD_UP);
        // UP from the first single goes to the last series, 5, not to the card above it in its
        // column.
        assertEquals(5, focusedCard());
    }

    /** 6 series in rows of 4: down from a column the last series row lacks stops at its last series. */
    @Test
    public void downIntoThePartialSeriesRowTakesItsLastSeries() {
        // Two RIGHTs from card 0 reach card 2, a column the second series row does not have.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, focusedCard());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN lands on 5, the last card of that row, rather than passing on to the singles.
        assertEquals(5, focusedCard());
    }

    @Test
    public void upFromTheFirstRowIsLeftToTheHost() {
        // false means the view did not take the key, leaving it to the host; with no card focused,
        // focusedCard gives -1.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(-1, focusedCard());
    }

    /** A single recording from the last days of December shows the year it aired, not the next. */
    @Test
    public void singleRecordingShowsItsCalendarYear() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RemoteKeys.BrowseView view = PresenterFactory.Companion.create(new MyContentStyles(activity.getResources()),
                new MyContentLocalization(), () -> { });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) view).commitNow();
        // Built in the default time zone; 30 December 2024 falls in the first week of 2025, so a
        // date pattern using the week-based year would print 2025.
        Date aired = new GregorianCalendar(2024, Calendar.DECEMBER, 30, 20, 15).getTime();
        RecordingCollection single = new RecordingCollection("single-late", "101", "Late show", null, "", new HashMap<>(),
                new ArrayList<>(Collections.singletonList(new Recording("late", aired, 0L, 60000L, "One", "Late show", false))), false);
        new BrowseController(view, new MyContentLocalization(), new NoActions())
                .bind(new ContentCollection(collections("series", 1), Collections.singletonList(single)));
        shadowOf(Looper.getMainLooper()).idle();
        List<RecordingCardView> cards = new ArrayList<>();
        collectCards(((Fragment) view).getView(), cards);
        // The single's details must give the calendar year and a 24-hour time.
        assertEquals("December 30, 2024 20:15", cards.get(cards.size() - 1).getDetails());
    }

    private boolean press(int keyCode) {
        // Returns whether the view tree consumed the key; only ACTION_DOWN is sent, no matching
        // ACTION_UP.
        return root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Global index (series first, then singles) of the card shown as focused; -1 if none. */
    private int focusedCard() {
        List<RecordingCardView> cards = new ArrayList<>();
        collectCards(root, cards);
        // Stays -1 when no card is focused; if several were, the loop keeps the last.
        int focused = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getState() == RecordingCardContract.Focus.FocusState.FOCUSED) {
                focused = i;
            }
        }
        return focused;
    }

    /**
     * Depth-first in child order, and it does not look inside a card, so nested views of a card
     * are never counted.
     */
    private static void collectCards(View view, List<RecordingCardView> cards) {
        if (view instanceof RecordingCardView) {
            cards.add((RecordingCardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    /**
     * Each collection holds one recording dated at the epoch, with ids such as series-0 and
     * series-rec-0 built from kind and index.
     */
    private static List<RecordingCollection> collections(String kind, int count) {
        List<RecordingCollection> collections = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Recording recording = new Recording(kind + "-rec-" + i, new Date(0), 0L, 60000L, "One", kind + " " + i, false);
            collections.add(new RecordingCollection(kind + "-" + i, "101", kind + " " + i, null, "", new HashMap<>(),
                    new ArrayList<>(Collections.singletonList(recording)), false));
        }
        return collections;
    }

    /**
     * Ignores every action and reports each delete as not done; navigation needs none of them.
     */
    private static class NoActions implements MyContentActions {
        @Override
        public void confirmDelete(ConfirmationDialogResult result) {
        }

        @Override
        public void confirmDeleteAll(ConfirmationDialogResult result) {
        }

        @Override
        public boolean onDeleteRequested(String id) {
            return false;
        }

        @Override
        public boolean deleteItemById(String id) {
            return false;
        }

        @Override
        public void playRecording(String recordingId) {
        }

        @Override
        public void openDetails(RecordingCollection recordingCollection) {
        }

        @Override
        public void showConfirmation(ConfirmationDialogResult result) {
        }
    }
}
