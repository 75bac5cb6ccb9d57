/*
 * A settings row whose button shows a localized date from a DateSettingItem. Clicking the button
 * opens DatePickerFragment seeded with the model date's milliseconds. The dialog's result goes
 * through the fragment to dateSetListener, which rewrites the button text and passes the new date
 * to the model's callback. The picker can be shown only when the row's context is a
 * FragmentActivity, and otherwise the click is just logged.
 */
package tv.fenlebex.settings.views.settingitem;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.item.field.DateSettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fasternet.stb.R;

public class SettingDateItemLayout extends AbstractSettingItemLayout {

    Context context;
    private DateSettingItem model;
    private ThemmedButton dateButton;

    public SettingDateItemLayout(Context context, DateSettingItem model) {
        super(context, R.layout.layout_settings_second_lvl_date, model);

        this.context = context;
        this.model = model;

        initButton();
    }

    private void initButton(){
        dateButton = findViewById(R.id.button);
        // The date is formatted by the LocalizationManager, so the displayed text follows the
        // current locale settings.
        String dateAsText = LocalizationManager.getInstance().formatDate(this.model.getDate());
        dateButton.setText(dateAsText);
        ThemeHelper.applyTheme(dateButton, ThemeConfig.create().setTextColorKey("color-text"));
        ViewUtils.setFocusStyle(dateButton);
        ThemeHelper.applyTheme(dateButton, ThemeConfig.create().setStateColorKeys(new String[]{"color-button-light", "color-button"}));

        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Fragments need a FragmentActivity's support FragmentManager, so any other
                // context leads only to the error log below.
                if ( getContext() instanceof FragmentActivity)
                {
                    DatePickerFragment newFragment = DatePickerFragment.newInstance(model.getDate().getTime());
                    // The listener is set on this fragment instance and is not stored in its
                    // arguments bundle.
                    newFragment.setOnDateSetListener(dateSetListener);
                    newFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(),
                            DatePickerFragment.class.toString());
                }
                else
                {
                    Logger.error("SettingDateItemLayout", "DialogFragment could not be shown! Context must be an instance of FragmentActivity.");
                }
            }
        });
    }

    @Override
    protected void focusContent() {
        dateButton.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return this.dateButton != null && dateButton.isFocused();
    }

    /**
     * The month arrives zero-based, as Calendar uses it. Picking 5 March gives year, 2, 5.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            Calendar c = Calendar.getInstance();
            // set(year, month, day) changes only the date fields, so the hour, minute and second
            // of the moment of picking are kept.
            c.set(year, month, day);
            dateButton.setText(LocalizationManager.getInstance().formatDate(c.getTime()));
            // The button text changes even when the model has no callback. The callback then just
            // receives nothing.
            if (null != model.getCallback()){
                model.getCallback().onDateSelected( c.getTime() );
            }
        }
    };

    /**
     * Static, so the framework can create the fragment without an enclosing row. Its only input is
     * the time in its arguments.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener
    {
        private DatePickerDialog.OnDateSetListener listener;

        public static DatePickerFragment newInstance(long msc)
        {
            DatePickerFragment frag = new DatePickerFragment();
            Bundle args = new Bundle();
            // The time travels in the arguments bundle under ARGS_TIME, so onCreateDialog reads it
            // back from there.
            args.putLong("ARGS_TIME", msc);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            long timeMilis = getArguments().getLong("ARGS_TIME", 0);
            // no stored time means "today"
            if (0 == timeMilis) timeMilis = DateUtils3.currentTimeMillis();
            // The default calendar splits the stored milliseconds into year, zero-based month and
            // day to seed the dialog.
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeMilis);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The fragment registers itself as the dialog's listener and relays the result through
            // onDateSet.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // If no listener was set, the chosen date is dropped without effect.
            if (listener != null)
            {
                listener.onDateSet(view, year, month, day);
            }
        }

        public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener)
        {
            this.listener = listener;
        }
    }
}
