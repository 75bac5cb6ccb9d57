/*
 * Shows a tab listing the user's recordings and handles the actions its browse presenter triggers:
 * opening details, playback, deletion and parental unlock. Content loads through
 * MyContentProvider. Each finished load creates a fresh presenter and BrowseController, swaps the
 * presenter fragment into the container and binds the collection once that transaction commits.
 * Deletions run in background tasks and reload the list on success, and parental lock and
 * recording change events also reload it. The fragment id from the arguments lets the parent pager
 * find this tab when it moves focus.
 */
package tv.fenlebex.mycontent.v2.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import tv.fenlebex.MainActivity;
import tv.fenlebex.android.mycontent.module.lib.MyContentActions;
import tv.fenlebex.android.mycontent.module.lib.callback.Action;
import tv.fenlebex.android.mycontent.module.lib.controller.browse.BrowseController;
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys;
import tv.fenlebex.android.mycontent.module.lib.model.ContentCollection;
import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.android.mycontent.module.presentation.PresenterFactory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.FocusAware;
import tv.fenlebex.library.messages.FragmentIdProvider;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.mycontent.presentation.MyContentLocalization;
import tv.fenlebex.mycontent.presentation.MyContentProvider;
import tv.fenlebex.mycontent.presentation.MyContentStyles;
import tv.fenlebex.parentallock.ParentalLockDialog;
import tv.fenlebex.utils.AbstractEventFragment;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

public class BrowseFragment extends AbstractEventFragment implements
        MyContentActions, Action, FocusAware, FragmentIdProvider {

    private ProgressBar progressBar;
    private MyContentProvider loader;
    private MyContentStyles styles;
    private MyContentLocalization localization;
    /**
     * Holds the last loaded content. It is null until the first load finishes, and deleteItemById
     * searches it.
     */
    private ContentCollection collection;
    private RemoteKeys.BrowseView presenter;
    /**
     * Kept so that playback can close an open details dialog.
     */
    private DetailsFragment detailsFragment;
    private BrowseController browseController;
    private int fragmentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pager restores this tab without its browse view: showCollection adds a fresh one
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set. FRAGMENT_ID defaults to -1, which never equals a pager index.
        fragmentId = getArguments().getInt("FRAGMENT_ID", -1);
        // The provider receives the current collection field, which is null before the first load.
        loader = new MyContentProvider(collection);
        styles = new MyContentStyles(getResources());
        localization = new MyContentLocalization();
        return inflater.inflate(R.layout.fragment_my_content_v2_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        // Each new view starts a load, and progressBar must be looked up first because refreshList
        // shows it.
        refreshList();
    }

    @Override
    public void confirmDelete(ConfirmationDialogResult confirmationDialogResult) {
        // Passes the dialog's button choice on to the confirmation result the caller supplied.
        new DeleteConfirmationDialog(localization, new DeleteConfirmationDialog.ConfirmListener() {
            @Override
            public void onConfirmed() {
                confirmationDialogResult.confirm();
            }

            @Override
            public void onCancelled() {
                confirmationDialogResult.cancel();
            }
        }).show(getContext());
    }

    @Override
    public boolean onDeleteRequested(String id) {
        // Always reports the request as handled, though the deletion finishes asynchronously.
        deleteRecording(id);
        return true;
    }

    @Override
    public void confirmDeleteAll(ConfirmationDialogResult confirmationDialogResult) {
        new DeleteConfirmationDialog(localization, new DeleteConfirmationDialog.ConfirmListener() {
            @Override
            public void onConfirmed() {
                confirmationDialogResult.confirm();
            }

            @Override
            public void onCancelled() {
                confirmationDialogResult.cancel();
            }
        }).show(getContext());
    }

    @Override
    public boolean deleteItemById(String id) {
        // Single recordings are searched before series, and every episode of the first collection
        // whose id matches is deleted. Returns false when neither list matches.
        for (RecordingCollection recordingCollection : collection.getSingleRecordings()) {
            if (recordingCollection.getId().equals(id)) {
                deleteAllEpisodes(recordingCollection);
                return true;
            }
        }

        for (RecordingCollection recordingCollection : collection.getSeriesRecordings()) {
            if (recordingCollection.getId().equals(id)) {
                deleteAllEpisodes(recordingCollection);
                return true;
            }
        }

        return false;
    }

    @Override
    public void playRecording(String recordingId) {
        // Closes the details dialog first so that it does not cover playback.
        if (detailsFragment != null && detailsFragment.isAdded()) {
            detailsFragment.dismiss();
            detailsFragment = null;
        }

        // Playback starts at position 0 in normal mode; when the host is not MainActivity, nothing
        // plays.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).playRecording(recordingId, 0L, PlayConfig.StartMode.NORMAL);
        }
    }

    private void refreshList() {
        // The progress bar stays visible until showCollection runs with the result.
        progressBar.setVisibility(View.VISIBLE);
        loader.loadMyContent(content -> showCollection(content));
    }

    private void deleteAllEpisodes(RecordingCollection recordingCollection) {
        if (recordingCollection != null && recordingCollection.getRecordings() != null) {
            // Each episode gets its own background task that reloads on success, so a
            // three-episode series triggers up to three reloads.
            for (Recording recording : recordingCollection.getRecordings()) {
                deleteRecording(recording.getRecordingId());
            }
        }
    }

    private void deleteRecording(String id) {
        // Runs stopRecording off the main thread, and only a successful result reloads the list.
        new BackgroundTask<Boolean>(() -> removeRecording(id), new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                refresh(result);
            }

            public void refresh(Boolean result) {
                refreshList();
            }
        }).execute();
    }

    /**
     * Whatever stopRecording (which deletes the recording) throws is left to the BackgroundTask.
     * True is returned only when the call completes.
     */
    private static Boolean removeRecording(String id) throws Exception {
        ContentManager.getInstance().stopRecording(id);
        return true;
    }

    @Override
    public void openDetails(RecordingCollection recordingCollection) {
        // With a null or empty recording list, the details dialog is not opened.
        if (recordingCollection.getRecordings() == null || recordingCollection.getRecordings().isEmpty()) {
            new NoItemsDialog(localization, new NoItemsDialog.NoItemsListener() {
            });
        } else {
            openDetailsDialog(recordingCollection);
        }
    }

    private void showCollection(ContentCollection collection) {
        this.collection = collection;

        progressBar.setVisibility(View.GONE);

        // Every load replaces the old presenter and controller, and showContent then resets the
        // selection to the first element.
        presenter = PresenterFactory.Companion.create(styles, localization, this);
        browseController = new BrowseController(presenter, localization, this);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mycontent_fragment_container, (Fragment) presenter)
                .runOnCommit(() -> showContent(collection))
                .commit();
    }

    private void showContent(ContentCollection content) {
        browseController.bind(content);
        browseController.selectFirstElement();
        focusFirstItem();
    }

    private void focusFirstItem() {
        // Focus is requested only when the presenter has something to focus.
        if (getView() != null && presenter.hasFocusableItem()) {
            getView().requestFocus();
        }
    }

    private void openDetailsDialog(RecordingCollection recordings) {
        detailsFragment = DetailsFragment.newInstance(recordings, styles, localization, this);
        detailsFragment.show(getChildFragmentManager(), DetailsFragment.class.getSimpleName());
    }

    @Override
    public void showConfirmation(ConfirmationDialogResult confirmationDialogResult) {
        ParentalLockDialog.show(new ParentalLockDialog.ParentalLockListener() {
            @Override
            public void onUnlocked() {
                // Starts a reload so that the unlocked content is shown, then confirms to the
                // caller.
                refreshList();
                confirmationDialogResult.confirm();
            }

            @Override
            public void onCancelled() {
                confirmationDialogResult.cancel();
            }
        }, getActivity());
    }

    @Override
    protected void onParentalLockChanged() {
        // Reloads so that the list reflects the new lock state.
        refreshList();
    }

    @Override
    protected void onReminderOrRecordingChanged() {
        super.onReminderOrRecordingChanged();
        refreshList();
    }

    @Override
    public void perform() {
        // Resets the selection to the first element. It does nothing before the first load has
        // created browseController.
        if (browseController != null) {
            browseController.setGlobalSelectedElementIndex(0);
        }
    }

    @Override
    public int getFragmentId() {
        return fragmentId;
    }

    @Override
    public boolean hasFocusedItem() {
        // Returns false before the first load has created a presenter. MyContentFragment uses this
        // to decide whether focus may move into this tab.
        return presenter != null && presenter.hasFocusableItem();
    }
}
