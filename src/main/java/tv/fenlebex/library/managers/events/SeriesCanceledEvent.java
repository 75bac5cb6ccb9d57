/*
 * Immutable payload of a canceled series recording that holds the series id and its channel id as
 * strings, set once at construction and printed by toString.
 */
package tv.fenlebex.library.managers.events;

/**
 * A series recording was canceled (SERIES_CANCELED).
 */
public class SeriesCanceledEvent extends Event {
    private final String seriesId;
    private final String channelId;

    public SeriesCanceledEvent(String seriesId, String channelId) {
        this.seriesId = seriesId;
        this.channelId = channelId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return String.format("SeriesCanceledEvent [seriesId: %s, channelId: %s]", seriesId, channelId);
    }
}
