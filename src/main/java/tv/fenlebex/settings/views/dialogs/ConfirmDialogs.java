package tv.fenlebex.settings.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Message and "ok" button, optionally with a "cancel" button.<br>
 * <p/>
 * Default behavior: does nothing when pressing "ok".<br>
 * Pass a listener to show() to react to "ok".
 */
public class ConfirmDialogs
        extends DialogFragment {

    /**
     * Called only from the "ok" button; the "cancel" button and dismissal never call it.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    private static final String TAG = ConfirmDialogs.class.getName();
    /**
     * Held only in this field and not in the arguments Bundle. While it is null, "ok" just closes
     * the dialog.
     */
    private ConfirmListener listener;

    private void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    private void clearListener() {
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // These keys must match the ones show() writes. A missing boolean reads as false, which
        // means no cancel button.
        String message = getArguments().getString("ARGS_MESSAGE");
        String title = getArguments().getString("ARGS_TITLE");
        boolean cancelButton = getArguments().getBoolean("ARGS_CANCEL_BUTTON");

        LocalizationApi localization = LocalizationManager.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // AlertDialog closes itself after this click handler returns, so the listener runs just
        // before dismissal.
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(localization.get(TextKey.BEETV_OK, String.class), (dialog, which) -> ConfirmDialogs.this.onPositiveClicked(dialog, which));

        // With a null title the dialog has no title row and shows only the icon and the message.
        if (title != null) {
            builder.setTitle(title);
        }

        if (cancelButton) {
            // The empty handler is enough because AlertDialog dismisses on any button click.
            // Cancel never notifies the listener.
            builder.setNegativeButton(localization.get(TextKey.BEETV_CANCEL, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        return builder.create();
    }

    private void onPositiveClicked(final DialogInterface dialog, int which) {
        if (this.listener != null) {
            this.listener.onConfirm();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dropping the listener here means "ok" can call it at most once per showing, and a
        // dismissed instance never calls back.
        this.listener = null;
    }

    /**
     * Shows the dialog with a cancel button.
     *
     * @param manager Dialog manager
     * @param title TextKey(localization-key) for the title.
     * @param message TextKey(localization-key) for the message.
     * @param listener Optional listener for the "ok" button, null for none.
     */
    public static void show(final FragmentManager manager, final TextKey title, final TextKey message, ConfirmListener listener) {
        // Turns the keys into text here. The String overload passes that text through translate()
        // again.
        String transMessage = LocalizationManager.getInstance().get(message, String.class);
        ConfirmDialogs.show(manager, LocalizationManager.getInstance().get(title, String.class), transMessage, listener, true);
    }

    /**
     * Shows the dialog.
     *
     * @param manager Dialog manager
     * @param title The title, passed through localization.
     * @param message The message, passed through localization.
     * @param listener Optional listener for the "ok" button, null for none.
     * @param cancelButton True for cancel-button, false otherwise.
     */
    public static void show(final FragmentManager manager, final String title, final String message, ConfirmListener listener, final boolean cancelButton) {

        ConfirmDialogs dialog = new ConfirmDialogs();
        Bundle args = new Bundle();
        args.putString("ARGS_MESSAGE", LocalizationManager.getInstance().get(message, String.class));
        args.putString("ARGS_TITLE", LocalizationManager.getInstance().get(title, String.class));
        args.putBoolean("ARGS_CANCEL_BUTTON", cancelButton);
        dialog.setArguments(args);

        // The listener is set after the arguments, but before the dialog is shown, so the first
        // "ok" click already sees it.
        if (listener != null) {
            dialog.setListener(listener);
        } else {
            dialog.clearListener();
        }

        dialog.show(manager, TAG);
    }
}
