package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of the settings dropdown rows: one text row per option label.
 */
public class SettingsSpinnerAdapter extends ArrayAdapter<String> {

    public SettingsSpinnerAdapter(Context context, int layout, List<String> labels) {
        super(context, layout, labels);
    }
}
