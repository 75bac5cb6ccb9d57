/*
 * Shared English-locale formatters: 24-hour time such as "14:05", and the abbreviated weekday such
 * as "Mon".
 */
package tv.fenlebex.feature.epg.theme

import java.text.SimpleDateFormat
import java.util.Locale

class Constants {
    companion object {
        val sdfTime = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val sdfDayOfWeek = SimpleDateFormat("EEE", Locale.ENGLISH)
    }
}
