package tv.fenlebex.library.managers.device.api;

/**
 * Connection of this app to a Chromecast and the state of what plays there.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECTED_IDLE,
    JOINED,
    PLAYING,
    PAUSED
}
