/*
 * Runs a two-step PIN entry in a numeric password field. In step 1, a non-empty entry within the
 * configured length bounds is kept in firstPin, and the row switches to a confirmation prompt. In
 * step 2, an entry that passes the same checks and equals firstPin goes to the item's listener
 * through onTextSubmitted, and the row resets to step 1. stage and firstPin are shared by the
 * focus, editor-action and key handlers, which all go through submitPin. A rejected entry clears
 * the field but keeps the current step, so a mismatch in step 2 asks only for the confirmation
 * again.
 */
package tv.fenlebex.settings.views.settingitem;

import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.item.field.PinEditTextSettingItem;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class SettingPinEditTextItemLayout extends AbstractAutoFocusSettingItemLayout
{
	private ThemmedEditText		editText;
	/**
	 * 1 while waiting for the new PIN, 2 while waiting for its confirmation. Only processPin
	 * changes it.
	 */
	private int					stage		= 1;
	private PinEditTextSettingItem	settingItem;
	/**
	 * Holds the step-1 entry during step 2; reset to empty after a successful confirmation.
	 */
	private String				firstPin	= "";
	/**
	 * Used only as the vertical offset of the tablet toast shown when step 2 begins.
	 */
	private int toastTopMargin;

	public SettingPinEditTextItemLayout(Context context, PinEditTextSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_edit_text, settingItem);
		this.settingItem = settingItem;
		initViews();
	}

	private void initViews()
	{
		editText = findViewById(R.id.edit_text);
		// The number class brings up a digit keyboard, and the password variation masks the typed
		// digits.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setHint(settingItem.getEnterPinHint());

		ViewUtils.applyStyle(editText);
		ViewUtils.setFieldTint(editText);

		ThemeHelper.applyTheme(editText, ThemeConfig.create().setTextColorKey("color-text"));
		editText.setHintTextColor(ThemeHelper.resolveColor("color-text"));

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Leaving the field submits whatever is typed. An empty field in step 1 fails
				// silently; in step 2 it shows the no-PIN toast.
				if (!hasFocus)
					submitPin();
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// stage is read before submitPin because a successful step-2 submit resets it
					// to 1. Read afterwards, it would never equal 2 here. After a successful step
					// 1, the keyboard stays open for the confirmation.
					final int state = stage;
					if (submitPin() && state == 2)
					{
						// PIN stored successfully
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}

					return true;
				}

				return false;
			}
		});

		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				switch (RemoteKeyMap.translateKey(keyCode))
				{
					case KeyEvent.KEYCODE_ENTER:
						// Only ACTION_DOWN submits. The matching ACTION_UP is also consumed, so
						// one press submits once and does not reach the view's own Enter handling.
						if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
						{
							submitPin();
						}

						return true;
					default:
						break;
				}

				return false;
			}
		});

		toastTopMargin = getContext().getResources().getDimensionPixelSize(R.dimen.toast_top_margin);
	}

	/**
	 * Wraps processPin so any failure also clears the typed text, while stage and firstPin stay as
	 * they are.
	 */
	private boolean submitPin()
	{
		boolean success = processPin();

		// Reset current PIN on failure
		if (!success)
		{
			editText.setText("");
		}

		return success;
	}

	/**
	 * Example with bounds of 4 and 8: "123" fails with the length toast. "1234" moves to step 2
	 * with firstPin "1234". "1235" then shows the mismatch toast and stays in step 2, and a second
	 * "1234" is submitted and resets the row to step 1.
	 */
	private boolean processPin()
	{
		boolean success = true;
		String pin = editText.getText().toString();

		if (stage == 1)
		{
			if (StringUtils.isEmpty(pin))
			{
				return false;
			}
			if (!validatePinLength(pin))
			{
				return false;
			}

			// The same field is reused for the confirmation: it is cleared, and the inherited
			// titleView and the hint switch to the confirm text.
			editText.setText("");
			firstPin = pin;
			titleView.setText(settingItem.getConfirmPinHint());
			editText.setHint(settingItem.getConfirmPinHint());
			stage = 2;

			if (DeviceUtils.isTablet()) {
			    Toast toast = Toast.makeText(getContext(), settingItem.getConfirmPinHint(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, toastTopMargin);
                toast.show();
            }
		}
		else
		{
			if (StringUtils.isEmpty(pin))
			{
				ToastHelper.showToast(
						getContext(),
						LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED,
								String.class));
				return false;
			}
			if (!validatePinLength(pin))
			{
				return false;
			}

			if (!pin.equals(firstPin))
			{
				ToastHelper
						.showToast(
								getContext(),
								LocalizationManager.getInstance().get(
										TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_MISSMATCH, String.class));
				return false;
			}

			if (settingItem.getListener() != null)
			{
				// At this point the field's text equals firstPin.
				settingItem.getListener().onTextSubmitted(editText.getText().toString(), editText);
			}

			// The reset happens after the listener runs, so the listener still sees the entered
			// text in editText.
			editText.setText("");
			titleView.setText(settingItem.getEnterPinHint());
			editText.setHint(settingItem.getEnterPinHint());
			stage = 1;
			firstPin = "";
		}

		return success;
	}

	private boolean validatePinLength(String pin)
	{
		// Both bounds are read from configuration on every call and are inclusive: with a minimum
		// of 4, a length of 4 passes.
		int minPinSize = ConfigurationManagerImpl.getInstance().get("user.MIN_PIN_SIZE", Integer.class)
				.intValue();
		int maxPinSize = ConfigurationManagerImpl.getInstance().get("user.MAX_PIN_SIZE", Integer.class)
				.intValue();

		if (pin.length() < minPinSize || pin.length() > maxPinSize)
		{
			String message = LocalizationManager.getInstance().get(
					TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_LENGTH_ERROR, String.class);
			// The localized message is a format string; minPinSize and maxPinSize fill its first
			// two placeholders, in that order.
			ToastHelper.showToast(getContext(), String.format(message, minPinSize, maxPinSize));
			return false;
		}

		return true;
	}

	@Override
	protected void focusContent()
	{
		editText.requestFocus();
	}

	@Override
	protected View getActionView()
	{
		return editText;
	}
}
