/*
 * Callback that receives the index of a selected item from its caller.
 */
package tv.fenlebex.library.messages;

public interface IndexCallback {

	void onIndexSelected(int index);

}
