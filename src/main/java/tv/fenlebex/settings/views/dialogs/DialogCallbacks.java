/*
 * An AlertDialog base that runs one BackAction when it gets a button click or a BACK key press,
 * then dismisses itself. Subclasses build it through the protected constructor, and the callback
 * is set later with setBackAction. Until then the action is null, and neither path runs anything
 * or calls dismiss.
 */
package tv.fenlebex.settings.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.remote.keymap.RemoteKeyMap;

public class DialogCallbacks
        extends AlertDialog
        implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * Callback interface for listening back
     */
    public interface BackAction {
        /**
         * Add what should be done of ok button pressed here
         */
        void onOKPressed();
    }

    private BackAction backAction;

    /**
     * Sets the action run when ok or BACK is pressed
     */
    public void setBackAction(BackAction backAction) {
        this.backAction = backAction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate because AlertDialog builds its buttons there. It gives
        // the positive button the first focus, so the remote's OK key lands on it.
        this.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.backAction != null) {
            this.backAction.onOKPressed();
            dialog.dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (RemoteKeyMap.translateKey(keyCode)) {
                // The key code is first passed through RemoteKeyMap.translateKey, so remote keys
                // that map to BACK take this path too.
                case KeyEvent.KEYCODE_BACK:
                    if (this.backAction != null) {
                        this.backAction.onOKPressed();
                        dialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
        // This returns false even after BACK was handled, so the event still goes on to the
        // dialog's default key handling.
        return false;
    }

    protected DialogCallbacks(Context context) {
        super(context);
    }

}
