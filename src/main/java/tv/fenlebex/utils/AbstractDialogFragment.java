package tv.fenlebex.utils;

import androidx.fragment.app.DialogFragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.messages.Logger;

/**
 * Base {@link DialogFragment} that tracks and logs when the popup is started and stopped.
 */
public class AbstractDialogFragment extends DialogFragment {

    /**
     * Tracks this popup under its class name and its popup name and logs that it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((FenlebexApplication)requireActivity().getApplication()).trackScreen(getClass().getSimpleName());
        String name = getClass().getSimpleName().replaceAll("FragmentFragment", " popup");
        ((FenlebexApplication)requireActivity().getApplication()).trackScreen(name);
        Logger.debug("AbstractDialogFragment", "Started popup : " + name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same name as when started, so start and stop logs match.
        Logger.debug("AbstractDialogFragment", "Stopped popup : " + getClass().getSimpleName().replaceAll("FragmentFragment", " popup"));
    }
}
