/*
 * Shows an error message in a custom layout, with buttons picked by an integer type read from the
 * arguments. newInstance stores the message and type, and the getters read them back each time. A
 * listener comes from the host activity (when it implements Listener) or from setListener. Clicks
 * report to the listener or dismiss the dialog, and buttonPressed keeps onDismiss from reporting a
 * result a second time.
 */
package tv.fenlebex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractDialogFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class ErrorDialogFragment extends AbstractDialogFragment {


    /**
     * The Bundle survives re-creation of the fragment, so message and type are kept in it rather
     * than in fields.
     */
    public static DialogFragment newInstance(String message, int type) {
        DialogFragment f = new ErrorDialogFragment();

        // Supply message as an argument.
        Bundle args = new Bundle();
        args.putString("MESSAGE_KEY", message);
        args.putInt("TYPE_KEY", type);
        f.setArguments(args);
        return f;
    }

    private String getMessage() {
        // An absent message gives an empty text, but the fragment needs arguments, as newInstance
        // provides.
        return this.getArguments().getString("MESSAGE_KEY", "");
    }

    private int getType() {
        // An absent type reads as 0, which falls to the default branch below: a positive OK
        // button.
        return this.getArguments().getInt("TYPE_KEY");
    }

    /**
     * If setListener runs before onAttach and the activity implements Listener, onAttach replaces
     * the listener; a failed cast leaves it unchanged.
     */
    ErrorDialogFragment.Listener listener;

    private boolean buttonPressed;

    public interface Listener  {
        void onResult(DialogFragment dialogFragment, int type);

        void onRetry(DialogFragment dialogFragment);
    }

    /**
     * Empty, so the superclass onSaveInstanceState(Bundle) is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (Listener) activity;
        } catch (ClassCastException e) {
            // There was no listener
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reset each time the dialog is built, so a re-created dialog starts out unreported.
        buttonPressed = false;
        LocalizationApi localizationApi = LocalizationManager.getInstance();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.error_dialog_fragment, null);
        TextView text = view.findViewById(R.id.dialog_message);
        text.setText(this.getMessage());


        builder.setView(view);

        // Type 2 is neither 1 nor 3, so it also gets the default OK button: Retry as neutral and
        // OK as positive.
        if (this.getType() == 2) {
            builder.setNeutralButton(localizationApi.get(TextKey.BEETV_RETRY, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    buttonPressed = true;
                    if (listener != null)
                        listener.onRetry(ErrorDialogFragment.this);
                    else
                        ErrorDialogFragment.this.dismiss();
                }
            });
        }


        // Type 1 puts OK on the negative button.
        if (this.getType() == 1) {
            builder.setNegativeButton(localizationApi.get(TextKey.BEETV_OK, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    buttonPressed = true;
                    if (listener != null)
                        listener.onResult(ErrorDialogFragment.this, ErrorDialogFragment.this.getType());
                    else
                        ErrorDialogFragment.this.dismiss();
                }


            });
        } else if (this.getType() == 3) {
            // Type 3 finds the OK text through lookupTranslation with the activity and the raw key
            // string, not through localizationApi.
            builder.setPositiveButton(LocalizationManager.lookupTranslation(this.requireActivity(), TextKey.BEETV_OK.getKey()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    buttonPressed = true;
                    if (listener != null)
                        listener.onResult(ErrorDialogFragment.this, ErrorDialogFragment.this.getType());
                    else
                        ErrorDialogFragment.this.dismiss();
                }


            });
        } else {
            // Without a listener, this branch dismisses allowing state loss, while the other
            // branches call plain dismiss().
            builder.setPositiveButton(localizationApi.get(TextKey.BEETV_OK, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    buttonPressed = true;
                    if (listener != null)
                        listener.onResult(ErrorDialogFragment.this, ErrorDialogFragment.this.getType());
                    else
                        ErrorDialogFragment.this.dismissAllowingStateLoss();

                }

            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told before super.onDismiss. Dismissals that follow a button press are
        // not reported again.
        if (this.listener != null && !buttonPressed)
            this.listener.onResult(this, this.getType());

        super.onDismiss(dialog);
    }


}
