package tv.fenlebex.library.managers.playback;

/**
 * Marks the view that follows a DVB channel scan (PlaybackManager.setListener).
 */
public interface ScanProgressListener {
}
