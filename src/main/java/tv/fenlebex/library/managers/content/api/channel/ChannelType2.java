/*
 * Only the three channel kinds, without the ALL and FAVORITES filters.
 */
package tv.fenlebex.library.managers.content.api.channel;

public enum ChannelType2 {
    VIDEO, AUDIO, MOSAIC
}
