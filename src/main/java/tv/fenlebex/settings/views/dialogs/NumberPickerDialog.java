/*
 * A dialog that lets the user pick an integer in [min, max] with a NumberPicker driven by D-pad
 * keys, and reports the choice through ValueListener when DONE is pressed. The constructor
 * inflates the picker layout, sets its range and start value, and registers this object as both
 * the key listener and the positive-button handler. onKey moves the value one step per key press,
 * and onClick hands the current value to the listener and dismisses. The value survives recreation
 * through the instance state under "number", and setPickerColor recolours the wheel through
 * reflection.
 */
package tv.fenlebex.settings.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import app.remote.keymap.RemoteKeyMap;
import tv.fasternet.stb.R;

public class NumberPickerDialog
        extends AlertDialog
        implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
    private final NumberPicker numberPicker;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (RemoteKeyMap.translateKey(keyCode)) {
                // DOWN raises the value by one and UP lowers it by one, and returning true
                // consumes the press. Because wrapping is off, setValue clamps at the ends. For
                // example, with a range of 0..5 and the value at 5, DOWN leaves it at 5.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    this.numberPicker.setValue(this.numberPicker.getValue() + 1);
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    this.numberPicker.setValue(this.numberPicker.getValue() - 1);
                    return true;

                default:
                    // Other keys are not consumed, so BACK and DPAD_CENTER keep their default
                    // dialog handling.
                    return false;
            }
        }
        return false;
    }

    /**
     * Callback interface for listening back the selected value through the listener
     */
    public interface ValueListener {
        void onValueSelected(int value);
    }

    /**
     * This may be null, and then DONE neither reports a value nor calls dismiss here.
     */
    private final ValueListener listener;

    public NumberPickerDialog(Context context, ValueListener valueListener, int value, int min, int max, String title) {
        super(context);
        this.setOnKeyListener(this);
        this.listener = valueListener;

        this.setTitle(title);
        this.setButton(DialogInterface.BUTTON_POSITIVE, "DONE", this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        this.setView(view);

        this.numberPicker = view.findViewById(R.id.number_picker);

        this.numberPicker.setMinValue(min);
        this.numberPicker.setMaxValue(max);
        this.numberPicker.setValue(value);
        this.numberPicker.setOnLongPressUpdateInterval(0L);
        this.numberPicker.setWrapSelectorWheel(false); // prevents list to rewind
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // eating D-pad keys, so they reach onKey.
        this.numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Not all build support this color, thus simple try-catch is needed.
        setPickerColor(this.numberPicker, Color.WHITE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            // Clearing focus first makes the picker commit any pending edit before getValue is
            // read.
            this.numberPicker.clearFocus();
            this.listener.onValueSelected(this.numberPicker.getValue());
            dialog.dismiss();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        // The current value is saved beside the dialog's own state so it can be restored after
        // recreation.
        savedInstanceState.putInt("number", this.numberPicker.getValue());
        return savedInstanceState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int value = savedInstanceState.getInt("number");
        // setValue clamps the restored number against the range set in the constructor.
        this.numberPicker.setValue(value);
    }


    /**
     * Sets NumberPicker cursor (selector wheel) text color via the Paint object in "mSelectorWheelPaint" field.
     *
     * @param picker NumberPicker that will change its color
     * @param color Color to be set
     * @return True if operation was successful, False otherwise
     */
    public static boolean setPickerColor(NumberPicker picker, int color) {
        // The method looks for the picker's EditText child and then recolours both the wheel paint
        // and that field. The paint lives in a private field reached by reflection. If that field
        // is missing or not accessible, the exception is swallowed and the loop goes on to later
        // children. It returns false when no attempt succeeds.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = picker.getChildAt(i);
            if (view instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(picker)).setColor(color); // sets the cursor color
                    ((EditText) view).setTextColor(color); // sets the text color below the cursor
                    // A redraw is needed so the wheel repaints with the changed Paint.
                    picker.invalidate();
                    return true;
                } catch (NoSuchFieldException | IllegalAccessException exception) {
                    // field not accessible, color stays unchanged
                }
            }
        }
        return false;
    }
}
