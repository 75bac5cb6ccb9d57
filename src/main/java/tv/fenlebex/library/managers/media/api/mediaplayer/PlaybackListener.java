package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Events of a MediaPlayer2 for the manager that drives it.
 */
public interface PlaybackListener {

    void onPrepared();

    void onPlayerError(MediaPlayer2 player, int what, int extra);

    void onPlaybackCompleted();

    void onSeekComplete();

    void onPlaying();

    void updateProgress();
}
