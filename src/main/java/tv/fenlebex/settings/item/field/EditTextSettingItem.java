/*
 * Carries an EDIT_TEXT row's data: the value is a plain string returned exactly as given, while
 * the hint is a key translated on each getHint call, with a null key giving null. The
 * TextInputCallback from getListener receives both the submitted and the cancelled text.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.TextInputCallback;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Editable text row: its starting value, a hint and who hears the edits.
 */
public class EditTextSettingItem extends SettingItem {

    private String value;
    private TextKey hint;
    private TextInputCallback listener;

    public EditTextSettingItem(TextKey title, String value, TextKey hint, TextInputCallback listener) {
        super(title, SettingItemType.EDIT_TEXT);
        this.value = value;
        this.hint = hint;
        this.listener = listener;
    }

    public String getValue() {
        return value;
    }

    public String getHint() {
        return translate(hint);
    }

    public TextInputCallback getListener() {
        return listener;
    }
}
