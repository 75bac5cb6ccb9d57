/*
 * Lists the calls the module makes into the host app. Each confirmation request hands over a
 * ConfirmationDialogResult on which the app later calls confirm or cancel, and
 * RecordingListPresenter redraws its list only when onDeleteRequested or deleteItemById returns
 * true.
 */
package tv.fenlebex.android.mycontent.module.lib;

import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;

/**
 * What the module asks of the app: confirmations, deletes, playback and opening details.
 */
public interface MyContentActions {

    interface ConfirmationDialogResult {
        void confirm();

        void cancel();
    }

    void confirmDelete(ConfirmationDialogResult confirmationDialogResult);

    void confirmDeleteAll(ConfirmationDialogResult confirmationDialogResult);

    boolean onDeleteRequested(String id);

    boolean deleteItemById(String id);

    void playRecording(String recordingId);

    void openDetails(RecordingCollection recordingCollection);

    void showConfirmation(ConfirmationDialogResult confirmationDialogResult);
}
