/*
 * Immutable payload of a scheduled series recording that holds the series id and its channel id as
 * strings, set once at construction and printed by toString.
 */
package tv.fenlebex.library.managers.events;

/**
 * A series recording was scheduled (SERIES_SCHEDULED).
 */
public class SeriesScheduledEvent extends Event {
    private final String seriesId;
    private final String channelId;

    public SeriesScheduledEvent(String seriesId, String channelId) {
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
        return String.format("SeriesScheduledEvent [seriesId: %s, channelId: %s]", seriesId, channelId);
    }
}
