/*
 * Decides whether a multicast resource can be played right away and, if so, marks its URL.
 * resolveUrl must run first, because isCastValid reads the resource that resolveUrl stores.
 */
package tv.fenlebex.library.managers.media.impl;

import tv.fenlebex.library.messages.Logger;

public class ResourceCacheEntry {
    private static final String TAG = ResourceCacheEntry.class.getSimpleName();

    private tv.fenlebex.library.managers.media.api.resource.model.MediaResource resource;
    private long timestamp;
    private long ttl;
    private boolean playNow;

    public ResourceCacheEntry(long timestamp, long ttl) {
        this.timestamp = timestamp;
        this.ttl = ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean isCastValid() {
        // Times are in milliseconds, and there are two minutes of grace after timestamp plus ttl.
        // For example, with timestamp 0 and ttl 60000, the entry is valid while the clock is below
        // 180000.
        return resource.getProtocolStackType() == tv.fenlebex.library.managers.media.api.resource.ProtocolStack.MCAST && (
                timestamp + ttl) > (System.currentTimeMillis() - (2 * 60 * 1000));
    }

    private void setPlayNow(boolean playNow) {
        this.playNow = playNow;
    }

    public boolean isPlayNow() {
        return playNow;
    }

    /**
     * playNow reflects only the most recent call: it is true when "&play=now" was appended and
     * false otherwise.
     */
    public String resolveUrl(tv.fenlebex.library.managers.media.api.resource.model.MediaResource resource) {
        this.resource = resource;
        String url = resource.getSrc();

        if (isCastValid()) {
            Logger.debug(TAG, "Play from CB");
            url += "&play=now";
            setPlayNow(true);
        } else {
        	setPlayNow(false);
        }

        return url;
    }

}
