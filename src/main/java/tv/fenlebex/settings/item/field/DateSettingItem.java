/*
 * Holds a date-select setting: a category key, a starting date and a listener. A null date passed
 * to the constructor is replaced with DateUtils3.now().
 */
package tv.fenlebex.settings.item.field;

import java.util.Date;

import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.settings.contract.callback.DateListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Setting field for providing date selector.
 */
public class DateSettingItem extends SettingItem {

    private Date date;
    private DateListener callback;

    public DateSettingItem(TextKey category, Date date, DateListener callback) {
        super(category, SettingItemType.DATE_SELECT);

        // The fallback means a null argument never leaves the field null, and no setter exists to
        // change it later.
        if (date != null) {
            this.date = date;
        } else {
            this.date = DateUtils3.now();
        }

        this.callback = callback;
    }

    public Date getDate() {
        return date;
    }

    public DateListener getCallback() {
        return callback;
    }
}
