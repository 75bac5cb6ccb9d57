/*
 * Asynchronous contract for saving playback positions, marking favourites and clearing history;
 * each write reports its outcome through a RestCallback of Boolean.
 */
package tv.fenlebex.video.player;

import tv.fenlebex.library.managers.rest.api.RestCallback;

public interface PlaybackProgressApi {

    public void setLastPosition(long volatileId, RestCallback<Boolean> callback);
    public void setProgramPosition(String programId, long position, RestCallback<Boolean> callback);
    public void setFavorite(String programId, RestCallback<Boolean> callback);
    public void clearHistory();
}
