/*
 * Formats a channel number as a string, zero-padding single positive digits when enabled (7
 * becomes "07").
 */
package tv.fenlebex.feature.epg.view.fastDraw

fun Int.toChannelNumberString(paddingEnabled: Boolean): String {
    return if (paddingEnabled && this.toString().length == 1 && this > 0) {
        "0$this"
    } else this.toString()
}
