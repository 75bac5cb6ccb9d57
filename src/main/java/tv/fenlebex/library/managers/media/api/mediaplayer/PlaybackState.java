package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * State of the playout as the player manager reports it (PlayerStatusChangedEvent) and as the
 * play/pause icon shows it. PLAY, PAUSE and SEEK are the requested states, PLAYING, PAUSED and
 * SEEKING the reached ones.
 */
public enum PlaybackState {
    PLAY,
    PLAYING,
    PAUSE,
    PAUSED,
    SEEK,
    SEEKING,
    STOPPED,
    FINISHED
}
