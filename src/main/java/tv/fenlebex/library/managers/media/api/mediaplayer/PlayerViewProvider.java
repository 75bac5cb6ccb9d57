package tv.fenlebex.library.managers.media.api.mediaplayer;

import android.view.View;

/**
 * Supplies a player View and accepts a display mode given as an int.
 */
public abstract interface PlayerViewProvider {
    void setDisplayMode(int displayMode);

    View getView();
}
