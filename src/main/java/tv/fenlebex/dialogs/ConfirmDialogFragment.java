/*
 * Shows a confirmation alert with a localized message, a fixed title and OK/Cancel texts, running
 * a caller's Runnable when OK is pressed. The localized texts are fetched once, in the
 * two-argument constructor, and kept in fields for onCreateDialog to use. Only that constructor
 * fills the fields; the no-argument constructor leaves all of them null.
 */
package tv.fenlebex.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractDialogFragment;
import tv.fenlebex.utils.strings.TextKey;

/**
 * This class is a way to show a simple approving dialog with title, message and code
 */
public class ConfirmDialogFragment extends AbstractDialogFragment {

    private String message;
    private String title;
    private String positiveText;
    private String negativeText;
    private Runnable onConfirm;

    /**
     * All four texts are looked up here, so LocalizationManager must already be usable when the
     * fragment is built. The caller's key supplies only the message; the title key is fixed.
     */
    public ConfirmDialogFragment(TextKey key, Runnable onConfirm) {
        this.message        = this.resolveText(key);
        this.positiveText   = this.resolveText(TextKey.BEETV_OK);
        this.negativeText   = this.resolveText(TextKey.BEETV_CANCEL);
        this.title          = this.resolveText(TextKey.BEETV_AVATAR_POPUP_DIALOG_TITLE);
        this.onConfirm        = onConfirm;
    }

    public ConfirmDialogFragment() {super();}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(requireActivity())
                .setMessage(this.message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(this.title)
                .setPositiveButton(this.positiveText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try {
                            // Any exception from the callback is printed and swallowed, so a
                            // failing callback cannot break the click handling.
                            ConfirmDialogFragment.this.onConfirm.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                )
                .setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel only dismisses the dialog; onConfirm is not run.
                        ConfirmDialogFragment.this.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks the key up in the LocalizationManager singleton and asks for the value as a String.
     */
    private String resolveText(TextKey key) {
        return LocalizationManager.getInstance().get(key, String.class);
    }
}
