package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.io.IOException;

import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackListener;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;

public interface MediaPlayer2 {

    /**
     * Duration and position are int milliseconds, which caps them at 2,147,483,647 ms, about 24.8
     * days. seekTo takes longs, so values passed into it may not fit when read back.
     */
    int getDurationInMillis();

    void prepareStream(String url, ProtocolStack protocolStack,  PlaybackListener playbackListener) throws IOException;

    int getCurrentPosition();

    void setVolume(float leftVolume, float rightVolume);

    void reset();

    void stop();

    void release();

    /**
     * Start playback
     */
    void play();

    /**
     * Resume paused playback
     */
    void resume();

    /**
     * Pause playback
     */
    void pause();

    /**
     * Seek to the given time
     */
    void seekTo(long time, long duration);

    /**
     * Initialize DRM with the given url
     */
    void initDrm(String drmUrl) throws DRMException;

    /**
     * check if player is prepared
     */
    boolean isPrepared();

    /**
     * list of existing audio streams
     */
    StreamList getAvailableAudioStreams();

    /**
     * list of existing subtitle streams
     */
    StreamList getAvailableSubtitleStreams();

    /**
     * switch to the audio stream with the given index
     */
    void changeAudioStream(int newActiveAudioStreamId);

    /**
     * switch to the subtitle stream with the given index
     */
    void changeSubtitleStream(int newActiveSubtitleStreamId);

}
