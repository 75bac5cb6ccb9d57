/*
 * Declares one no-argument callback method, showChannelListCallback, for classes to implement.
 */
package tv.fenlebex.helpscreen.callback;

public interface ChannelListCallback {
	public void showChannelListCallback();
}
