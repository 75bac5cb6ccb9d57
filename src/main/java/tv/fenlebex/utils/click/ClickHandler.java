package tv.fenlebex.utils.click;

import android.view.View;

/**
 * Routes a view's clicks and long clicks to one ClickListener. A long click is consumed, so no
 * click follows it.
 */
public final class ClickHandler {

    private ClickHandler() {
    }

    public static void attach(View view, final ClickListener listener) {
        view.setOnClickListener(listener::onClick);
        view.setOnLongClickListener(v -> {
            listener.onLongClick(v);
            return true;
        });
    }
}
