/*
 * Shows a boolean setting as a themed check box that starts from the item's checked state and
 * passes every later change to the item's listener through onValueChanged. The check box is also
 * what getActionView returns to the auto-focus base class.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import tv.fenlebex.settings.item.field.SwitchSettingItem;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingSwitchItemLayout extends AbstractAutoFocusSettingItemLayout
{
	private ThemmedCheckBox		checkBox;
	private SwitchSettingItem	settingItem;

	public SettingSwitchItemLayout(Context context, SwitchSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_switch, settingItem);
		this.settingItem = settingItem;
		initViews();
	}

	private void initViews()
	{
		checkBox = findViewById(R.id.checkbox);
		// The initial state is applied before the change listener exists, so it is not reported as
		// a change.
		checkBox.setChecked(settingItem.isChecked());

		ViewUtils.applyStyle(checkBox);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				if (settingItem.getListener() != null)
				{
					settingItem.getListener().onValueChanged(isChecked);
				}
			}
		});
	}

	@Override
	protected void focusContent()
	{
		checkBox.requestFocus();
	}

	@Override
	public boolean isFocused()
	{
		return checkBox != null && checkBox.isFocused();
	}

	@Override
	protected View getActionView()
	{
		return checkBox;
	}
}
