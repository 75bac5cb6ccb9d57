/*
 * Shows a full-screen dialog that asks for the parental PIN and reports the outcome to an optional
 * listener. show attaches it through the activity's support fragment manager, onCreateDialog
 * prepares the window, and onCreateView wires the input, the buttons and the key handling.
 * submitPin checks that the input is not empty, shows the progress overlay and calls
 * ParentalControl.unlock on a background thread. onUnlockResult either tells the listener about
 * success and dismisses one second later, or clears the input and shows an error toast; a failed
 * request follows the same path as a wrong PIN.
 */
package tv.fenlebex.parentallock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.remote.keymap.RemoteKeyMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

public class ParentalLockDialog extends DialogFragment {

	private static final String TAG = ParentalLockDialog.class.getName();

	public interface ParentalLockListener {
		void onUnlocked();

		void onCancelled();
	}

	/**
	 * May be null; every call on it is guarded.
	 */
	private ParentalLockListener listener;

	private ThemmedEditText pinInput;
	private Button unlockButton;
	private Button cancelButton;
	private FullScreenProgressOverlay progressOverlay;

	public void setListener(ParentalLockListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_parental_lock, container);

		pinInput = view.findViewById(R.id.parental_lock_pin_input);

		unlockButton = view.findViewById(R.id.parental_unlock_button);
		cancelButton = view.findViewById(R.id.parental_cancel_button);
		progressOverlay = view.findViewById(R.id.parental_progress);
		// A numeric password type masks the digits and asks for a numeric keypad.
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action submits, just like the unlock button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPin();
					return true;
				}
				return false;
			}
		});

		// handle enter and back on the pin input
		pinInput.setOnKeyListener((v, keyCode, event) -> onPinKey(v, keyCode, event));
		// back key cancels on press and dismisses on release
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Both the down and the up event are consumed, so the dialog's default back
				// handling does not also run.
				int key = RemoteKeyMap.translateKey(keyCode);

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (key == KeyEvent.KEYCODE_BACK) {
						if (listener != null) {
							listener.onCancelled();
						}
						return true;
					}
				} else {
					if (key == KeyEvent.KEYCODE_BACK) {
						dismiss();
						return true;
					}
				}

				return false;
			}
		});

		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPin();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onCancelled();
				}
				dismiss();
			}
		});

		applyTheme(view);

		return view;
	}

	/**
	 * Back dismisses without calling onCancelled, unlike the dialog-level handler. Enter with text
	 * submits only on key down but consumes both down and up, so one press sends a single request;
	 * Enter with an empty field is not consumed.
	 */
	private boolean onPinKey(View view, int keyCode, KeyEvent event) {
		int key = RemoteKeyMap.translateKey(keyCode);
		if (key != KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.KEYCODE_ENTER) {
			if (key == KeyEvent.KEYCODE_BACK) {
				dismiss();
				return true;
			}
		} else {

			ThemmedEditText pinField = (ThemmedEditText) view;
			if (!pinField.getText().toString().isEmpty()) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					submitPin();
				}
				return true;

			}
		}
		return false;
	}

	/**
	 * Unsupported builds use a different selected-state color for both buttons, and the rest of
	 * the theming is the same for all builds.
	 */
	private void applyTheme(View view) {
		if(DeviceUtils.isUnsupportedBuild()) {
			String[] stateColorKeys = new String[]{ "fling-device-selected-color", "color-button" };
			ThemeHelper.applyTheme(unlockButton, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_UNLOCK_BUTTON)
				.setStateColorKeys(stateColorKeys));
		} else {
			String[] stateColorKeys = new String[]{ "color-button-light", "color-button" };
			ThemeHelper.applyTheme(unlockButton, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_UNLOCK_BUTTON)
				.setStateColorKeys(stateColorKeys));
		}

		if(DeviceUtils.isUnsupportedBuild()){
			String[] stateColorKeys = new String[]{ "fling-device-selected-color", "color-button" };
			ThemeHelper.applyTheme(cancelButton, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextFromKey(TextKey.BEETV_CANCEL)
				.setStateColorKeys(stateColorKeys));

		} else {
			String[] stateColorKeys = new String[]{ "color-button-light", "color-button" };
			ThemeHelper.applyTheme(cancelButton, ThemeConfig.create()
				.setTextColorKey("color-text")
				.setTextFromKey(TextKey.BEETV_CANCEL)
				.setStateColorKeys(stateColorKeys));
		}

		ThemeHelper.applyThemeToChild(view, R.id.parental_lock_title, ThemeConfig.create()
			.setTextColorKey("color-text")
			.setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_TITLE));

		ThemeHelper.applyThemeToChild(view, R.id.parental_lock_help_text, ThemeConfig.create()
			.setTextColorKey("color-text")
			.setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_HELP_TEXT)
			.setBackgroundColorKey("color-background-transparent-light"));

		ThemeHelper.applyThemeToChild(view, R.id.text_container, ThemeConfig.create()
			.setBackgroundColorKey("color-background-transparent-light"));

		ThemeHelper.applyThemeToChild(view, R.id.image_lock, ThemeConfig.create()
			.setImageResId(R.drawable.lock_image));

		ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create()
			.setBackgroundColorKey("color-text"));

		ThemeHelper.applyTheme(pinInput, ThemeConfig.create()
			.setTextColorKey("color-text")
			.setHintFromKey(TextKey.BEETV_PARENTAL_LOCK_PIN));
	}

	private void submitPin() {
		final String pin = pinInput.getText().toString();
		// An empty PIN shows a toast and returns before the overlay or any request.
		if (StringUtils.isEmpty(pin)) {
			ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED, String.class));
			return;
		}

		// The overlay stays up during the request; failure hides it, and success replaces it with
		// the unlocked message.
		progressOverlay.show();

		new BackgroundTask<>(new Task<Boolean>() {
			@Override
			public Boolean run() throws Exception {
				return ParentalControl.unlock(pin);
			}
		}, new RestCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				onUnlockResult(result);
			}

			@Override
			public void onFailure(Throwable error) {
				// Any error, such as a network failure, is handled as a rejected PIN.
				onUnlockResult(false);
			}
		}).execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		// On unsupported builds, the soft keyboard is hidden in a posted runnable, so it runs
		// after resume finishes.
		if (DeviceUtils.isUnsupportedBuild()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					Object imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						((InputMethodManager) imm).hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
		}
	}

	private void onUnlockResult(Boolean result) {
		if (result) {
			progressOverlay.showMessage(TextKey.BEETV_PARENTAL_LOCK_UNLOCKED);
			// The listener is told before the dialog closes.
			if (listener != null) {
				listener.onUnlocked();
			}

			// Waits 1000 ms so the unlocked message can be read before the dialog closes.
			new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDelayed(), 1000);
		} else {
			// Clears the field so the user can try again.
			pinInput.setText("");
			progressOverlay.hide();
			ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_ERROR, String.class));
		}
	}

	private void dismissDelayed() {
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

		// Window.requestFeature must be called before any content is set, which is why it happens
		// here, before onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));

		return dialog;
	}

	/**
	 * The activity must be a FragmentActivity because of the cast; a null activity is only logged,
	 * and nothing is shown.
	 */
	public static void show(ParentalLockListener listener, Activity parentActivity) {
		if (parentActivity != null) {
			ParentalLockDialog dialog = new ParentalLockDialog();

			dialog.setListener(listener);
			dialog.show(((FragmentActivity) parentActivity).getSupportFragmentManager(), TAG);
		} else {
			Logger.error(TAG, "Activity is null");
		}
	}
}
