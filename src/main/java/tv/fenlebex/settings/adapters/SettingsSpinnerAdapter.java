package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of the settings dropdown rows: one text row per option label.
 */
public class SettingsSpinnerAdapter extends ArrayAdapter<String> {

    public SettingsSpinnerAdapter(Context context, int layout, List<String> labels) {
        super(context, layout, labels);
    }

    /**
     * The opened drop-down's list takes the remote's focus once laid out, on the chosen value's
     * row, so DOWN/UP move from it and OK chooses (out of touch mode, as on the box).
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (!parent.hasFocus()) {
            parent.post(parent::requestFocusFromTouch);
        }
        return super.getDropDownView(position, convertView, parent);
    }
}
