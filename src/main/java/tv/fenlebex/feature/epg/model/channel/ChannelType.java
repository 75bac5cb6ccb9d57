package tv.fenlebex.feature.epg.model.channel;

/**
 * What a channel of the EPG carries: video, radio (audio only) or a mosaic of other channels.
 */
public enum ChannelType {
    VIDEO, AUDIO, MOSAIC
}
