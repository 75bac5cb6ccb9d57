package tv.fenlebex.library.managers.device.api;

/**
 * Listener of CastManager: the connection to the Chromecast and the playback on it.
 */
public interface DeviceListener {

    void onStatusChanged(ConnectionState status);

    /**
     * Listeners that follow only the connection state need not implement this.
     */
    default void onPlaybackChanged(PlaybackState status) {
    }
}
