/*
 * Receives a chosen java.util.Date; the settings package's date callback.
 */
package tv.fenlebex.settings.contract.callback;

import java.util.Date;

public interface DateListener {
    void onDateSelected(Date date);
}
