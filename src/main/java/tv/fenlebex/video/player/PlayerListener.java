/*
 * Receives basic control commands for a player: play state, seek, volume and stop.
 */
package tv.fenlebex.video.player;

public interface PlayerListener {

    void setPlaying(boolean playingState);

    void seekTo(int currentTime);

    void setVolume(int volume);

    void stop();
}
