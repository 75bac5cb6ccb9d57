package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * How the position given to PlayerController.seekToPosition is read: ABSOLUTE is a position in
 * the stream, RELATIVE an offset from the current position.
 */
public enum SeekMode {
    ABSOLUTE,
    RELATIVE
}
