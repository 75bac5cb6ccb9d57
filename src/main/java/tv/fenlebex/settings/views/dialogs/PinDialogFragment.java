/*
 * A dialog fragment that asks for a system or parental PIN, checks it off the UI thread and
 * reports the outcome to a PinDialogListener. newInstance stores the PIN type, dialog kind and
 * unlock flag as arguments. onCreateDialog reads them to pick the message, and wires the Verify
 * button, the IME done action and the Enter key to submitPin. submitPin runs checkPin in a
 * BackgroundTask and passes the result to handlePinResult, which either reports success and
 * dismisses or clears the field and shows an error toast. onDismiss reports cancellation whenever
 * the dialog closes without a verified PIN.
 */
package tv.fenlebex.settings.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.apache.commons.lang3.StringUtils;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fasternet.stb.R;

public class PinDialogFragment
        extends DialogFragment {

    public interface PinDialogListener {
        void onPinVerified();

        void onPinCancelled();
    }

    public static final String TAG = PinDialogFragment.class.getName();

    private static final String PIN_TYPE_KEY = "PIN_TYPE_KEY";
    private static final String UNLOCK_PARENTAL_ON_SUCCESS = "UNLOCK_PARENTAL_ON_SUCCESS";
    private static final String DIALOG_TYPE = "DIALOG_TYPE";

    private ThemmedEditText pinInput;

    private PinDialogListener listener;
    private PinType pinType;

    /**
     * This guards against attaching the Verify click handler again if the show listener fires more
     * than once for this dialog.
     */
    private boolean listenerAttached = false;
    /**
     * It is set only in handlePinResult on success, and onDismiss reads it to tell a successful
     * close from a cancel.
     */
    private boolean verified = false;
    /**
     * It is set in onDismiss, so a background result that arrives after the dialog closed is
     * ignored.
     */
    private boolean dismissed = false;
    /**
     * When this is true and the PIN type is PARENTAL, checkPin unlocks parental control instead of
     * verifying the PIN through UserManager.
     */
    private boolean unlockParentalOnSuccess = false;

    public void setListener(PinDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments must have come from one of the newInstance methods. These fields are read
        // again every time the dialog is created, including after recreation.
        this.pinType = (PinType) getArguments().getSerializable(PIN_TYPE_KEY);
        this.unlockParentalOnSuccess = getArguments().getBoolean(UNLOCK_PARENTAL_ON_SUCCESS);
        String dialogType = getArguments().getString(DIALOG_TYPE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        this.pinInput = (ThemmedEditText) inflater.inflate(R.layout.partial_layout_pin_verify_input, null, false);

        LocalizationApi localization = LocalizationManager.getInstance();

        // The default message depends only on the PIN type, and a null or unlisted dialogType
        // keeps it. Only "RENT_PIN_DIALOG" changes the SYSTEM text, to the rent hint. The other
        // three listed kinds pick the same text as the default.
        TextKey message = this.pinType == PinType.SYSTEM ?
                TextKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_MESSAGE :
                TextKey.BEETV_SETTINGS_ITEM_SECURITY_PARENTAL_PIN_VALIDATION_MESSAGE;

        if (dialogType != null) {
            switch (dialogType) {
                case "RENT_PIN_DIALOG":
                    message = this.pinType == PinType.SYSTEM ?
                            TextKey.BEETV_RENT_INPUT_PIN_HINT :
                            TextKey.BEETV_SETTINGS_ITEM_SECURITY_PARENTAL_PIN_VALIDATION_MESSAGE;
                    break;
                case "SUBSCRIPTION_PIN_DIALOG":
                case "VOD_PIN_DIALOG":
                case "SETTINGS_PIN_DIALOG":
                    message = this.pinType == PinType.SYSTEM ?
                            TextKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_MESSAGE :
                            TextKey.BEETV_SETTINGS_ITEM_SECURITY_PARENTAL_PIN_VALIDATION_MESSAGE;
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(localization.get(TextKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_TITLE, String.class))

                .setMessage(localization.get(message, String.class))

                .setIcon(android.R.drawable.ic_dialog_alert)

                .setPositiveButton(localization.get(TextKey.BEETV_VERIFY, String.class), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(localization.get(TextKey.BEETV_CANCEL, String.class), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(this.pinInput);

        // The flags are reset for each dialog this fragment creates, so state from an earlier
        // dialog does not carry over.
        this.listenerAttached = false;
        this.verified = false;
        this.dismissed = false;

        AlertDialog dialog = builder.create();

        // AlertDialog buttons only exist once the dialog is shown, so the Verify handler is set on
        // the button here rather than through the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (!PinDialogFragment.this.listenerAttached) {
                    Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PinDialogFragment.this.submitPin();
                        }
                    });

                    PinDialogFragment.this.listenerAttached = true;
                }
            }
        });

        this.pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's done action submits the same way as the Verify button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PinDialogFragment.this.submitPin();
                    return true;
                }
                return false;
            }
        });

        // This handles Enter from a hardware or remote key. Non-empty input is submitted on key
        // down, and both down and up are consumed. Empty input lets the event pass on.
        this.pinInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key event on the "enter" button with some input,
                // submit on key down
                if (((RemoteKeyMap.translateKey(keyCode) == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_ENTER))
                    && ((ThemmedEditText) v).getText().toString().isEmpty() == false) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        PinDialogFragment.this.submitPin();
                    }
                    return true;
                }
                return false;
            }
        });
        // The background is applied before the dialog is returned, so it holds from the first
        // show.
        this.applyDialogBackground(dialog);

        return dialog;
    }

    /**
     * Tries to apply the background color of the pin input dialog if it's set as a color resource.
     *
     * @param dialog On which to apply the background color.
     */
    private void applyDialogBackground(final AlertDialog dialog) {
        // getWindow can be null. The colour lookup may throw when the resource is not there, and
        // then the default background stays.
        if (dialog.getWindow() != null) {
            try {
                int color = getResources().getColor(R.color.pin_input_alert_dialog_background);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            } catch (Exception e) {
                Logger.debug("TAG", "Flavor-specific pin input dialog background color not found => not applying color.");
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This is set before reporting, so a PIN check that finishes later is dropped in
        // handlePinResult. Any close without success, such as Cancel or BACK, reports
        // onPinCancelled.
        this.dismissed = true;
        if (this.verified == false && this.listener != null) {
            this.listener.onPinCancelled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On builds where DeviceUtils.isUnsupportedBuild is true, the soft keyboard is hidden on a
        // later message-loop pass, once the dialog window is up.
        if (DeviceUtils.isUnsupportedBuild()) {
            // hide the soft keyboard once the dialog is up
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(PinDialogFragment.this.pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
    }

    /**
     * This is the same as the three-argument form with unlockOnSuccess set to false.
     */
    public static PinDialogFragment newInstance(PinType pinType, String dialogType) {
        PinDialogFragment dialogFragment = new PinDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PIN_TYPE_KEY, pinType);
        args.putBoolean(UNLOCK_PARENTAL_ON_SUCCESS, false);
        args.putString(DIALOG_TYPE, dialogType);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static PinDialogFragment newInstance(PinType pinType, boolean unlockOnSuccess, String dialogType) {
        PinDialogFragment dialogFragment = new PinDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PIN_TYPE_KEY, pinType);
        args.putBoolean(UNLOCK_PARENTAL_ON_SUCCESS, unlockOnSuccess);
        args.putString(DIALOG_TYPE, dialogType);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * This runs with the BackgroundTask result. A result that arrives after dismissal is ignored,
     * so no listener call follows onPinCancelled.
     */
    private void handlePinResult(Boolean result) {
        if (this.dismissed) {
            return;
        }
        if (result) {
            // Set before the listener runs and before dismiss() is called, so onDismiss does not also
            // report onPinCancelled.
            this.verified = true;
            this.listener.onPinVerified();
            dismiss();
        } else {
            // On a wrong PIN or a failed check, the field is cleared for another try and the
            // dialog stays open.
            this.pinInput.setText("");
            Context context = getActivity();
            ToastHelper.showToast(context, LocalizationManager.getInstance().get(
                    TextKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_ERROR, String.class));
        }
    }

    private void submitPin() {

        final String input = this.pinInput.getText().toString();

        // When StringUtils.isEmpty(input) holds, only the no-PIN toast is shown and no check is started.
        if (StringUtils.isEmpty(input)) {
            Context context = getActivity();
            ToastHelper.showToast(context, LocalizationManager.getInstance().get(
                    TextKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED, String.class));
            return;
        }

        // onFailure is treated like a wrong PIN, so an error during the check shows the same error
        // toast.
        RestCallback<Boolean> resultCallback = new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                PinDialogFragment.this.handlePinResult(result);
            }

            @Override
            public void onFailure(Throwable t) {
                PinDialogFragment.this.handlePinResult(false);
            }
        };

        // The input is captured as final, so the background check uses the text as it was when the
        // PIN was submitted.
        BackgroundTask<Boolean> task = new BackgroundTask<>(() -> PinDialogFragment.this.checkPin(input), resultCallback);
        task.execute();
    }

    @SuppressWarnings("WeakerAccess")
    private Boolean checkPin(String input) throws Exception {
        // There are two paths. A PARENTAL PIN with the unlock flag goes straight to
        // ParentalControl.unlock, and any exception there becomes false. Every other case is
        // verified through UserManager for the given PIN type.
        if ((this.unlockParentalOnSuccess) && (this.pinType == PinType.PARENTAL)) {
            try {
                return ParentalControl.unlock(input);
            } catch (Exception ex) {
                Logger.error(TAG, ex);
                return false;
            }
        } else {
            boolean verifiedPin = UserManager.getInstance().verifyPin(input, this.pinType);
            if (verifiedPin) {
                try {
                    // After a verified PIN, the input is set as the logged-in profile's login PIN
                    // and removeProfile is called with that profile. A failure here is only logged
                    // and does not change the returned result.
                    UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
                    userProfile.setLoginPin(input);
                    UserManager.getInstance().removeProfile(userProfile);
                    Logger.info(TAG, "user pin saved successfully");
                } catch (Exception ex) {
                    Logger.info(TAG, "user pin failed to save");
                }
            }
            return verifiedPin;
        }
    }

}
