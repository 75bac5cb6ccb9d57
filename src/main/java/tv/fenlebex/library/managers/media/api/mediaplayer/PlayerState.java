package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Position of the live playout against the live edge (MediaPlayerStateChangedEvent).
 */
public enum PlayerState {
    INIT,
    LIVE_STREAMING,
    TIMESHIFTED_STREAMING,
    TIMESHIFTED_PAUSE
}
