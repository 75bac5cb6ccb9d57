package tv.fenlebex.video.notifications;

import android.view.View;

/**
 * A panel that NotificationsContainerLayout shows by priority: one at a time, the lowest key first.
 */
interface NotificationPanel {

    void setNotificationCallback(NotificationCallback callback);

    /**
     * True when the panel has something to show and may take the focus.
     */
    boolean canFocus();

    boolean isShowing();

    void show();

    void hide();

    /**
     * Drops what the panel has scheduled.
     */
    void cancelPending();

    View getView();
}
