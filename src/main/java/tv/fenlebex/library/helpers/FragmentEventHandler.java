package tv.fenlebex.library.helpers;

import android.os.Bundle;

import tv.fenlebex.library.messages.KeyEventHandler;

/**
 * A child fragment that takes the keys its host passes on and is told when it is shown again,
 * with the extras it is shown for.
 */
public interface FragmentEventHandler extends KeyEventHandler {

    void onReshown(Bundle bundle);
}
