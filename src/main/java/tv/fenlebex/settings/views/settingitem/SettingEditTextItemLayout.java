/*
 * Binds an EditTextSettingItem to a themed text field in a settings row: the field starts with the
 * item's value and hint, and edits are reported back through the item's listener. Every text
 * change and every loss of focus passes the current text to the listener's onTextCancelled. The
 * IME Done action hides the soft keyboard, sends the text to onTextSubmitted and, on builds
 * DeviceUtils does not flag as unsupported, moves focus to the separator view. That focus move
 * makes the field lose focus, which fires onTextCancelled once more.
 */
package tv.fenlebex.settings.views.settingitem;

import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tv.fenlebex.settings.item.field.EditTextSettingItem;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingEditTextItemLayout extends AbstractSettingItemLayout
{
	private ThemmedEditText		editText;
	private View				separator;

	private EditTextSettingItem	settingItem;

	public SettingEditTextItemLayout(Context context, EditTextSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_edit_text, settingItem);
		this.settingItem = settingItem;
		initViews();
	}

	@Override
	protected void focusContent()
	{
		editText.requestFocus();
	}

	private void initViews()
	{
		editText = findViewById(R.id.edit_text);
		separator = findViewById(R.id.settings_item_separator);

		// From API 21 the shared field tint helper is used; older versions tint the existing
		// background drawable with the separator colour using SRC_ATOP, which keeps the drawable's
		// shape and replaces its colours.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ViewUtils.setFieldTint(editText);
		}
		else
		{
			// Prior to Lollipop
			editText.getBackground().setColorFilter(ThemeHelper.resolveColor("color-separator"),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
		}

		// A focusable separator gives the Done handler a target for focus, so the field loses
		// focus and its focus listener fires.
		if (!DeviceUtils.isUnsupportedBuild())
		{
			separator.setFocusable(true);
			separator.setFocusableInTouchMode(true);
		}

		// The initial value is set before the TextWatcher is attached, so loading it does not
		// report a change.
		editText.setText(settingItem.getValue());
		editText.setHint(settingItem.getHint());

		ThemeHelper.applyTheme(editText, ThemeConfig.create().setTextColorKey("color-text"));
		editText.setHintTextColor(ThemeHelper.resolveColor("color-text"));

		ViewUtils.applyStyle(editText);

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					notifyValueChanged();
				}
			}
		});

		// afterTextChanged runs after each edit, including every keystroke, so the listener also
		// sees partial text and not just the final value.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable editable)
			{
				notifyValueChanged();
			}
		});

		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				// Any key that RemoteKeyMap translates to KEYCODE_ENTER takes the Enter branch.
				switch (RemoteKeyMap.translateKey(keyCode))
				{
					case KeyEvent.KEYCODE_ENTER:
						// Only ACTION_DOWN schedules the keyboard, but down and up both return
						// true, so the view's own Enter handling does not run for either. The
						// keyboard opens 400 ms later through a Handler on the current thread's
						// looper.
						if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
						{
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run()
								{
									InputMethodManager imm = (InputMethodManager) getContext()
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
								}
							}, 400);
						}

						return true;
					default:
						break;
				}

				return false;
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// HIDE_NOT_ALWAYS hides a keyboard that was shown implicitly, as the Enter
					// handler does with SHOW_IMPLICIT.
					imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					if (settingItem.getListener() != null)
					{
						settingItem.getListener().onTextSubmitted(editText.getText().toString(), editText);
					}

					if (!DeviceUtils.isUnsupportedBuild())
					{
						separator.requestFocus();
					}

					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Called by both the text watcher and the focus listener. It reads the text at call time and
	 * does nothing when the item has no listener.
	 */
	private void notifyValueChanged()
	{
		if (settingItem.getListener() != null)
		{
			settingItem.getListener().onTextCancelled(editText.getText().toString(), editText);
		}
	}

	@Override
	public boolean isFocused()
	{
		// The null check covers calls made before initViews has assigned editText.
		return editText != null && editText.isFocused();
	}
}
