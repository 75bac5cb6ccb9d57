/*
 * Shows a localized yes/no alert before a deletion and reports the chosen button to a
 * ConfirmListener.
 */
package tv.fenlebex.mycontent.v2.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider;

public class DeleteConfirmationDialog {
    private LocalizationProvider localization;
    private ConfirmListener listener;

    /**
     * The protected constructor limits creation to this package and to subclasses, as
     * BrowseFragment uses it.
     */
    protected DeleteConfirmationDialog(LocalizationProvider localization, ConfirmListener confirmListener) {
        this.localization = localization;
        this.listener = confirmListener;
    }

    public void show(Context context) {
        // A new alert is built and shown on each call. Dismissing it without pressing a button
        // calls neither listener method.
        new AlertDialog.Builder(context)
                .setMessage(localization.string("browse.delete_confirmation_title"))
                .setPositiveButton(localization.string("browse.delete_confirmation_positive_button_text"), (dialog, which) -> DeleteConfirmationDialog.this.onConfirm(dialog, which))
                .setNegativeButton(localization.string("browse.delete_confirmation_negative_button_text"), (dialog, which) -> onCancel(dialog, which))
                .show();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        listener.onConfirmed();
    }

    private void onCancel(DialogInterface dialog, int which) {
        listener.onCancelled();
    }

    public interface ConfirmListener {
        void onConfirmed();
        void onCancelled();
    }
}
