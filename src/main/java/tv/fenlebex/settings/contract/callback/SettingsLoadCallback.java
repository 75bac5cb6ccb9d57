package tv.fenlebex.settings.contract.callback;

import android.widget.SpinnerAdapter;

import java.util.List;

/**
 * Receives the options a dropdown item loaded, the adapter showing them and the preselected
 * index, or hears that there are none.
 */
public interface SettingsLoadCallback<T> {
    void onLoaded(List<T> options, SpinnerAdapter adapter, int selection);

    void onEmpty();
}
