/*
 * Stand-in for com.google.android.gms.cast.MediaStatus of play-services-cast, which no registry
 * here serves: the player state of a Cast device.
 */
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int playerState;
    private final long streamPosition;

    public MediaStatus(int playerState, long streamPosition) {
        this.playerState = playerState;
        this.streamPosition = streamPosition;
    }

    public int getPlayerState() {
        return playerState;
    }

    public long getStreamPosition() {
        return streamPosition;
    }
}
