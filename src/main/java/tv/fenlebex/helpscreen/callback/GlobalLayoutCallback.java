package tv.fenlebex.helpscreen.callback;

/**
 * Coordinates are the top-left corner of the view in its window.
 */
public interface GlobalLayoutCallback {
	/**
	 * Receives the position and size of the element being laid out.
	 */
	public void onGlobalLayout(int x_coordinate, int y_coordinate, int width, int height);
}
