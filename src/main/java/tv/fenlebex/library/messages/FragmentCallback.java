/*
 * Callback that receives the DialogFragment that became current when it changes.
 */
package tv.fenlebex.library.messages;

public interface FragmentCallback {

	void onFragmentChanged(androidx.fragment.app.DialogFragment fragment);

}
