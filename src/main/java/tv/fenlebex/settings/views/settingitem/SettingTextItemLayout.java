/*
 * Shows a read-only text value in a settings row. When the item has no text, a progress bar shows
 * while a BackgroundTask runs the item's text loader. The loaded text then replaces it, or "/" on
 * an empty result or a failure; otherwise the item's text is shown at once. The row's background
 * takes the theme's focus colour while focused and is transparent otherwise. clearText blanks the
 * text, and updateText reloads it from the item's current text.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingTextItemLayout extends AbstractSettingItemLayout
{
	private TextView		textView;
	private ProgressBar		progressBar;

	private PinSettingItem	settingItem;

	public SettingTextItemLayout(Context context, PinSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_text, settingItem);
		this.settingItem = settingItem;
		initViews();
	}

	private void initViews()
	{
		progressBar = findViewById(R.id.progressBar);
		textView = findViewById(R.id.text);

		ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColorKey("color-text"));

		ViewUtils.applyStyle(textView);

		if (TextUtils.isEmpty(settingItem.getText()))
		{
			progressBar.setVisibility(View.VISIBLE);
			// onSuccess casts the result to String, so the loader has to produce a String; a null
			// or empty result shows "/".
			new BackgroundTask<>(settingItem.getTextLoader(), new RestCallback() {
				@Override
				public void onSuccess(Object result)
				{
					showText((String) result);
				}

				@Override
				public void onFailure(Throwable e)
				{
					textView.setText("/");
					progressBar.setVisibility(View.GONE);
				}

				public void showText(String text)
				{
					if (!TextUtils.isEmpty(text))
					{
						textView.setText(text);
					}
					else
					{
						textView.setText("/");
					}

					progressBar.setVisibility(View.GONE);
				}
			}).execute();
		}
		else
		{
			textView.setText(settingItem.getText());
		}

		// The text view never takes focus or selection, so only the row's own focus state drives
		// the background below.
		textView.setFocusable(false);
		textView.setTextIsSelectable(false);

		ColorDrawable defaultBackground = new ColorDrawable();
		defaultBackground.setColor(Color.TRANSPARENT);

		ColorDrawable focusedBackground = new ColorDrawable();
		focusedBackground.setColor(ThemeHelper.resolveColor("color-focus-background"));

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, and WILD_CARD matches every
		// state, so the focused entry has to be added first.
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, focusedBackground);
		stateListDrawable.addState(StateSet.WILD_CARD, defaultBackground);

		ThemeHelper.setBackground(this, stateListDrawable);

		// On builds DeviceUtils flags as unsupported, the row keeps its default focusability.
		if (!DeviceUtils.isUnsupportedBuild())
		{
			setFocusable(false);
		}
	}

	@Override
	protected void focusContent()
	{
		// Intentionally blank
	}

	public void clearText()
	{
		textView.setText("");
	}

	public void updateText()
	{
		// Reads getCurrentText, not the getText value used when the row was built.
		textView.setText(settingItem.getCurrentText());
	}
}
