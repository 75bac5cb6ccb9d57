package tv.fenlebex.feature.epg.channel.model;

/**
 * The kind of an EPG channel: video, radio (audio only) or a mosaic of other channels.
 */
public enum EpgChannelType {
    VIDEO, AUDIO, MOSAIC
}
