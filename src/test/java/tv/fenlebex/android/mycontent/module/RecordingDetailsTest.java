/*
 * Opens the details dialog for one collection of two recordings through DetailsPresenterFactory,
 * then drives its list with the DirectionKeys move and select calls rather than key events.
 * Actions confirms every question at once and records each id handed to a delete method, so a test
 * checks both what was deleted and how many item views the list still holds. The activity
 * controller is kept in a field so the last test can recreate the activity.
 */
package tv.fenlebex.android.mycontent.module;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tv.fenlebex.android.mycontent.module.lib.MyContentActions;
import tv.fenlebex.android.mycontent.module.lib.contract.DetailsContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract.DirectionKeys.Direction;
import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.android.mycontent.module.presentation.DetailsPresenterFactory;
import tv.fenlebex.mycontent.presentation.MyContentLocalization;
import tv.fenlebex.mycontent.presentation.MyContentStyles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details dialog's recording list as My Content v2 builds it (DetailsPresenterFactory with the
 * app's styles and texts): RIGHT arms the removal of the focused recording, UP past the top arms
 * removing the whole collection, and the click deletes after the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingDetailsTest {

    /**
     * JUnit makes a new test object for each test, so deleted starts empty every time.
     */
    private final Actions actions = new Actions();
    private DetailsContract.DetailsView details;
    /**
     * Kept so the last test can recreate the activity.
     */
    private ActivityController<FragmentActivity> activity;

    @Before
    public void showDetails() {
        // Two recordings of one hour and half an hour, both at the epoch; their ids rec-1 and
        // rec-2 are what the deletes report.
        List<Recording> recordings = new ArrayList<>(Arrays.asList(
                new Recording("rec-1", new Date(0), 0L, 3600000L, "One", "First", false),
                new Recording("rec-2", new Date(0), 0L, 1800000L, "One", "Second", false)));
        RecordingCollection collection = new RecordingCollection("series-1", "101", "Series", null, "",
                new HashMap<>(), recordings, false);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The factory gets the Actions above, so every confirmation resolves at once.
        details = DetailsPresenterFactory.Companion.create(collection, new MyContentStyles(activity.get().getResources()),
                new MyContentLocalization(), actions);
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (Fragment) details).commitNow();
        // Lets posted work run so the list and its item views exist before any key is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedRemovalDeletesTheFocusedRecording() {
        RecordingListContract.DirectionKeys keys = details.getList().getListView().getDirectionKeys();
        // DOWN moves from rec-1 to rec-2, RIGHT arms its removal and select carries it out.
        keys.move(Direction.DOWN);
        keys.move(Direction.RIGHT);
        keys.select();

        // Only rec-2 is reported, and the list drops to one item view.
        assertEquals(Arrays.asList("rec-2"), actions.deleted);
        assertEquals(1, details.getList().getListView().getItemViews().size());
    }

    @Test
    public void upFromTheTopRemovesTheWholeCollection() {
        RecordingListContract.DirectionKeys keys = details.getList().getListView().getDirectionKeys();
        // RIGHT arms the first recording, then UP past the top moves the mark to the whole
        // collection, so the id reported is the collection's, series-1, and no item view is left.
        keys.move(Direction.RIGHT);
        keys.move(Direction.UP);
        keys.select();

        assertEquals(Arrays.asList("series-1"), actions.deleted);
        assertEquals(0, details.getList().getListView().getItemViews().size());
    }

    /** DOWN past the last recording clears its removal mark, so the click then deletes nothing. */
    @Test
    public void downPastTheLastLeavesTheRemoval() {
        RecordingListContract.DirectionKeys keys = details.getList().getListView().getDirectionKeys();
        keys.move(Direction.DOWN);
        keys.move(Direction.RIGHT);
        keys.move(Direction.DOWN);
        keys.select();

        // Nothing is reported and both item views stay, so the mark was cleared rather than moved.
        assertEquals(new ArrayList<String>(), actions.deleted);
        assertEquals(2, details.getList().getListView().getItemViews().size());
    }

    /** The system recreates the activity (a configuration change): the details restored without their data don't crash it. */
    @Test
    public void recreatedActivityLeavesTheEmptyDetails() {
        // Only needs the recreation and the idle to finish without throwing, and the content frame
        // to hold no fragment after them.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    /** Confirms every question, as a user pressing OK, and notes what the module deletes. */
    private static class Actions implements MyContentActions {
        /**
         * Filled by onDeleteRequested and deleteItemById alike, in call order; add on a list
         * returns true, so both report the delete as done.
         */
        final List<String> deleted = new ArrayList<>();

        @Override
        public void confirmDelete(ConfirmationDialogResult result) {
            // Confirms at once, as a press on OK would, so the delete goes ahead within the same
            // select call.
            result.confirm();
        }

        @Override
        public void confirmDeleteAll(ConfirmationDialogResult result) {
            result.confirm();
        }

        @Override
        public boolean onDeleteRequested(String id) {
            return deleted.add(id);
        }

        @Override
        public boolean deleteItemById(String id) {
            return deleted.add(id);
        }

        @Override
        public void playRecording(String recordingId) {
        }

        @Override
        public void openDetails(RecordingCollection recordingCollection) {
        }

        @Override
        public void showConfirmation(ConfirmationDialogResult result) {
            // Same immediate confirmation for the generic question.
            result.confirm();
        }
    }
}
