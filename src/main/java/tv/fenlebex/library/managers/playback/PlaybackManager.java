/*
 * Declares the contract for a playback back end. It covers the start, stop and release lifecycle
 * calls, a scan progress listener, and a play state query. It also covers creating a MediaPlayer2
 * for a channel number with a retry limit, reading the current player view, stream URL and channel
 * id, and fetching program guide entries for a set of channels from a start date.
 */
package tv.fenlebex.library.managers.playback;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewProvider;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;

public interface PlaybackManager {

    public void start();

    boolean isPlaying();

    void setListener(ScanProgressListener listener);

    void stop();

    void release();

    MediaPlayer2 createPlayer(MediaPlayerManager mediaPlayerManager, NativeSurfaceView surfaceView, PlayerViewProvider playerView, int channelNumber, int maxRetries);

    PlayerViewProvider getPlayer();

    String getCurrentStreamUrl();

    String getCurrentChannelId();

    List<Program> getEpgPrograms(Date startDate, Collection<String> concernedChannelList);
}
