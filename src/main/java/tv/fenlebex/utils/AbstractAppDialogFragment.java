package tv.fenlebex.utils;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.messages.Logger;

/**
 * Base {@link DialogFragment} that tracks and logs when the popup is started and stopped
 * and forwards dismiss events to an optional listener.
 */
public class AbstractAppDialogFragment extends DialogFragment {

    /**
     * Optional; when null, dismisses are not forwarded.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Method to set the listener that is notified when this dialog is dismissed.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Tracks and logs that this popup is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // replaceAll removes every "AppDialogFragment" occurrence, so "FooAppDialogFragment" is
        // tracked as "Foo".
        String name = getClass().getSimpleName().replaceAll("AppDialogFragment", "");
        ((FenlebexApplication) requireActivity().getApplication()).trackScreen(name);
        Logger.debug("AbstractAppDialogFragment", "Started app popup: " + name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same name as when started, so start and stop logs match.
        Logger.debug("AbstractAppDialogFragment",
                "Stopped app popup: " + getClass().getSimpleName().replaceAll("AppDialogFragment", ""));
    }

    /**
     * Method triggered when dialog is dismissed/closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs after the base class has handled the dismiss.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
