/*
 * Shows an integer setting as a themed button labelled with the current value. Clicking the button
 * opens a NumberPickerDialog hosted in a DialogFragment, and the chosen number updates the label
 * and goes to the item's listener through onSelected. The fragment keeps the current, minimum and
 * maximum values in its argument Bundle, builds the picker from them in onCreateDialog, and
 * forwards the picker's result to the ValueListener set on it, which here is pickerListener. The
 * dialog can only be shown when the view's context is a FragmentActivity; with any other context,
 * a click only logs an error.
 */
package tv.fenlebex.settings.views.settingitem;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.settings.item.field.NumberSelectSettingItem;
import tv.fenlebex.settings.views.dialogs.NumberPickerDialog;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ViewUtils;
import tv.fasternet.stb.R;

public class SettingNumberSelectItemLayout extends AbstractSettingItemLayout
{
	private ThemmedButton				button;
	private NumberSelectSettingItem		settingItem;
    Context                             context;

	public SettingNumberSelectItemLayout(Context context, NumberSelectSettingItem settingItem)
	{
		super(context, R.layout.layout_settings_second_lvl_number, settingItem);
        this.context = context;
		this.settingItem = settingItem;
		initViews();
	}

	private void initViews()
	{
		button = findViewById(R.id.button);
		button.setText(String.valueOf(settingItem.getValue()));

		ThemeHelper.applyTheme(button, ThemeConfig.create().setTextColorKey("color-text"));
		ViewUtils.applyStyle(button);

		ThemeHelper.applyTheme(button, ThemeConfig.create().setStateColorKeys(new String[] {"color-button-light", "color-button"}));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
                // Only a FragmentActivity provides the support FragmentManager that
                // DialogFragment.show needs, so the context is checked before it is cast.
                if (getContext() instanceof FragmentActivity)
                {
                    NumberSelectDialogFragment dialog = NumberSelectDialogFragment.newInstance(
                            settingItem.getValue(),
                            settingItem.getMinValue(),
                            settingItem.getMaxValue());
                    dialog.setListener(pickerListener);
                    // The fragment's class name string is used as the fragment tag.
                    dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), NumberSelectDialogFragment.class.toString());
                }
                else
                {
                    Logger.error("SettingNumberSelectItemLayout",
                            "DialogFragment could not be shown! Context must be an instance of FragmentActivity.");
                }
			}
		});
	}

	@Override
	protected void focusContent()
	{
		button.requestFocus();
	}

	@Override
	public boolean isFocused()
	{
		return button != null && button.isFocused();
	}

    /**
     * Field initializers run before the constructor body, so pickerListener is already non-null
     * when any click hands it to a dialog.
     */
    private NumberPickerDialog.ValueListener pickerListener = new NumberPickerDialog.ValueListener() {
        @Override
        public void onValueSelected(int number)
        {
            // The label changes before the listener is checked, so the chosen number is shown even
            // when the item has no listener.
            button.setText(String.valueOf(number));

            // Notify setting value changed
            if (settingItem.getListener() != null)
            {
                settingItem.getListener().onSelected(number);
            }
        }
    };

    /**
     * Static nested class, so the framework can create it without an enclosing layout instance.
     * The listener is kept only in a field, not in the arguments. An instance created without a
     * later setListener call therefore ignores picks.
     */
    public static class NumberSelectDialogFragment extends DialogFragment implements NumberPickerDialog.ValueListener
    {
        /**
         * The three values go into the Bundle rather than into fields so they survive the
         * framework re-creating the fragment.
         */
        public static NumberSelectDialogFragment newInstance(int selectedValue, int minValue, int maxValue)
        {
            NumberSelectDialogFragment frag = new NumberSelectDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ARGS_NUMBER", selectedValue);
            bundle.putInt("ARGS_MIN", minValue);
            bundle.putInt("ARGS_MAX", maxValue);
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The 0 defaults apply only to missing keys; newInstance always writes all three. The
            // dialog title passed below is a fixed string.
            int selectedValue = getArguments().getInt("ARGS_NUMBER", 0);
            int minValue = getArguments().getInt("ARGS_MIN", 0);
            int maxValue = getArguments().getInt("ARGS_MAX", 0);
            return new NumberPickerDialog(getActivity(), this, selectedValue, minValue, maxValue, "Start frequency");
        }

        @Override
        public void onValueSelected(int number)
        {
            if (listener != null)
            {
                listener.onValueSelected(number);
            }
        }

        private NumberPickerDialog.ValueListener listener;

        public void setListener(NumberPickerDialog.ValueListener listener)
        {
            this.listener = listener;
        }
    }
}
