/*
 * Shows a two-option setting as a RadioGroup of two themed radio buttons. The button whose number
 * (1 or 2) matches the item's selected option starts checked. Each change goes to the item's
 * listener as 1 when the first button is checked and 2 for any other checked id.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.widget.RadioGroup;

import tv.fenlebex.settings.item.field.RadioSettingItem;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedRadioButton;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingRadioItemLayout extends AbstractSettingItemLayout
{
	private ThemmedRadioButton	optionOne;
	private RadioGroup			radioGroup;

	private RadioSettingItem	settingItem;

	public SettingRadioItemLayout(Context context, RadioSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_radio, settingItem);
		this.settingItem = settingItem;
		initViews();
	}

	private void initViews()
	{
		optionOne = findViewById(R.id.radio_option_one);
		ThemmedRadioButton optionTwo = findViewById(R.id.radio_option_two);
		radioGroup = findViewById(R.id.radio_group);

		ViewUtils.applyStyle(radioGroup);

		optionOne.setText(settingItem.getFirstOptionText());
		optionTwo.setText(settingItem.getSecondOptionText());
		// A selected option other than 1 or 2 leaves both buttons unchecked.
		optionOne.setChecked(settingItem.getSelectedOption() == 1 ? true : false);
		optionTwo.setChecked(settingItem.getSelectedOption() == 2 ? true : false);

		ThemeHelper.applyTheme(optionOne, ThemeConfig.create().setTextColorKey("color-text"));
		ThemeHelper.applyTheme(optionTwo, ThemeConfig.create().setTextColorKey("color-text"));

		// The listener is attached after the initial setChecked calls, so restoring the saved
		// option does not report a selection.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				if (settingItem.getListener() != null)
				{
					settingItem.getListener().onSelected(checkedId == optionOne.getId() ? 1 : 2);
				}
			}
		});
	}

	@Override
	protected void focusContent()
	{
		// Focus goes to the group itself rather than to one of its buttons, and isFocused checks
		// the group in the same way.
		radioGroup.requestFocus();
	}

	@Override
	public boolean isFocused()
	{
		return radioGroup != null && radioGroup.isFocused();
	}
}
