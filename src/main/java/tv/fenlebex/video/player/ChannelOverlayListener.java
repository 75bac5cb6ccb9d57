package tv.fenlebex.video.player;

/**
 * An overlay that takes a tap on the player at a point; true when it used the tap.
 */
public interface ChannelOverlayListener {

    boolean selectAtPoint(float x, float y);
}
