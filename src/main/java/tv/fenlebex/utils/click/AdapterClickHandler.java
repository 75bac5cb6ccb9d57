/*
 * Routes item clicks from an adapter-backed view to a GridClickListener and lets subclasses read
 * the handler stored in a view's tag. When double-tap handling applies, a click is held for the
 * platform double-tap timeout on the main looper, and a second click on an equal item inside that
 * window becomes onDoubleClick instead of onItemClick.
 */
package tv.fenlebex.utils.click;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

import tv.fenlebex.utils.DeviceUtils;
import tv.fasternet.stb.R;

public abstract class AdapterClickHandler {

    private final GridClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean doubleTap;
    /**
     * Item awaiting delayed single-click delivery, null when none is pending; it is read and
     * written only under this object's lock.
     */
    private Object pendingItem;

    protected AdapterClickHandler(GridClickListener listener, boolean doubleTap) {
        this.listener = listener;
        // double-tap detection is always disabled, whatever the caller asks for
        this.doubleTap = false;
    }

    protected void handleItemClick(final Adapter adapter, final View v, final int position) {
        if (DeviceUtils.isUnsupportedBuild() || !doubleTap) {
            listener.onItemClick(v, position);
            return;
        }

        synchronized (this) {
            if (pendingItem != null && pendingItem.equals(adapter.getItem(position))) {
                pendingItem = null;
                listener.onDoubleClick(v, position);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AdapterClickHandler.this) {
                            if (pendingItem != null) {
                                pendingItem = null;
                                listener.onItemClick(v, position);
                            }
                        }
                    }
                }, ViewConfiguration.getDoubleTapTimeout());
                // Set under the lock the runnable also takes. A null item leaves nothing pending,
                // so the delayed run then reports no click.
                pendingItem = adapter.getItem(position);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T getClickSupport(View view) {
        if (view == null) {
            return null;
        }
        return (T) view.getTag(R.id.adapter_view_item_click_support);
    }
}
