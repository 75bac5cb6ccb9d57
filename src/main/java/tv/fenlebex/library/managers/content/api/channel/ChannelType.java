/*
 * Channel list filters; ALL and FAVORITES sit beside the ChannelType2 kinds.
 */
package tv.fenlebex.library.managers.content.api.channel;

public enum ChannelType {
    ALL, FAVORITES, VIDEO, AUDIO, MOSAIC
}
