/*
 * Carries the new PlayerState for MEDIA_PLAYER_STATE_CHANGED; the state is fixed at construction
 * and shown in toString.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerState;

public class MediaPlayerStateChangedEvent extends Event {
    private PlayerState state;

    public PlayerState getState() {
        return state;
    }

    public MediaPlayerStateChangedEvent(PlayerState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "MediaPlayerStateChangedEvent [state: " + state + "]";
    }
}
