package tv.fenlebex.settings.contract;

import android.widget.EditText;

/**
 * Hears an edit-text row: the value confirmed with "Done", and the value left when focus moves
 * away.
 */
public interface TextInputCallback {
    void onTextSubmitted(String value, EditText field);

    void onTextCancelled(String value, EditText field);
}
