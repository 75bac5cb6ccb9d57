/*
 * Callback receiving a new width and height, followed by the previous width and height.
 */
package tv.fenlebex.utils.listeners;

public interface SizeChangedListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
}
