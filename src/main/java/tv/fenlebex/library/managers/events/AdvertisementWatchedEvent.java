package tv.fenlebex.library.managers.events;

import java.util.List;

/**
 * Event carrying the ids of watched ads. Its toString prints only a fixed label, not the ids.
 */
public class AdvertisementWatchedEvent extends Event{

    private final List<Long> watchedAdIds;

    /**
     * The parameter is a raw List, so element types are not checked here.
     */
    public AdvertisementWatchedEvent(List watchedAdIds)
    {
        this.watchedAdIds = watchedAdIds;
    }

    public List<Long> getWatchedAdIds()
    {
        return this.watchedAdIds;
    }

    @Override
    public String toString() {
        return String.format("AdvertisementWatchedEvent");
    }
}
