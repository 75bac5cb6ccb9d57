/*
 * Base for guide parts owned by an EpgFragment host. Subclasses build their view and handle pause,
 * resume, refresh, visibility and position; onShow and onHide default to doing nothing.
 */
package tv.fenlebex.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class EpgComponent {

    protected final EpgFragment host;

    public EpgComponent(EpgFragment host) {
        this.host = host;
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract void refresh();

    public abstract void setVisible(boolean visible);

    public abstract void setPosition(int position);
}
