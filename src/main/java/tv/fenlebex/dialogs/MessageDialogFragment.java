package tv.fenlebex.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Single-button message dialog. OK runs onConfirm when one was given, otherwise it just closes.
 */
public class MessageDialogFragment extends DialogFragment {

    private String message;
    private Runnable onConfirm;

    public MessageDialogFragment(String message) {
        this(message, null);
    }

    public MessageDialogFragment(String message, Runnable onConfirm) {
        this.message = message;
        this.onConfirm = onConfirm;
        Bundle arguments = new Bundle();
        arguments.putString("MESSAGE", message);
        setArguments(arguments);
    }

    /**
     * The one the system uses to make the dialog anew: the message comes back from the arguments,
     * onConfirm stays null.
     */
    public MessageDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {



        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        message = requireArguments().getString("MESSAGE");


        builder.setMessage(message).setPositiveButton(LocalizationManager.getInstance().get(TextKey.BEETV_OK, String.class), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (onConfirm != null)
                    onConfirm.run();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        // Back and outside touches are both ignored, so only the OK button ends the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }
}
