package tv.fenlebex.video.notifications;

/**
 * How a panel asks NotificationsContainerLayout to show it and tells it that it went away.
 */
interface NotificationCallback {

    /**
     * Shows the panel of this priority unless one of a lower key is showing; hideAfter in
     * milliseconds, 0 or less keeps it up.
     */
    void showNotification(int priority, int hideAfter);

    void onHidden();
}
