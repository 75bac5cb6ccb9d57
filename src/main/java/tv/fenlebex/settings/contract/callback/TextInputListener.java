package tv.fenlebex.settings.contract.callback;

import android.widget.EditText;

/**
 * Hears the PIN entered and confirmed in a PIN row.
 */
public interface TextInputListener {
    void onTextSubmitted(String value, EditText field);
}
