package tv.fenlebex.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.messages.Logger;

/**
 * Base {@link Fragment} that tracks and logs when the screen is started and stopped.
 */
public class AbstractFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    /**
     * Tracks and logs that this screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // replaceAll removes every "Fragment" occurrence, not only the suffix:
        // "FragmentListFragment" becomes "List".
        String name = getClass().getSimpleName().replaceAll("Fragment", "");
        ((FenlebexApplication)requireActivity().getApplication()).trackScreen(name);
        Logger.debug("AbstractFragment", "Started screen: " + name);
    }

    /**
     * The screen is shown each time it resumes and hidden each time it pauses; subclasses
     * override these hooks to load and release what they show.
     */
    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        onHide();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Computed the same way as when started, so start and stop logs match.
        String name = getClass().getSimpleName().replaceAll("Fragment", "");
        Logger.debug("AbstractFragment", "Stopped screen: " + name);
    }
}
