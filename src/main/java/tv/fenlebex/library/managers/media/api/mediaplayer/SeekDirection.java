package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Direction of a fast seek step (PlayerController.computeSeekPosition).
 */
public enum SeekDirection {
    FORWARD,
    REWIND
}
