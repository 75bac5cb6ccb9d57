package tv.fenlebex.utils;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;

/**
 * Fragment that listens on the event bus for parental lock, reminder, recording and favorites
 * events and forwards them to methods that subclasses can override.
 */
public abstract class AbstractEventFragment extends AbstractFragment {

    /**
     * Must list every event the switch below handles. Events missing here are never delivered.
     */
    private ManagerEvent[] events = { ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED, ManagerEvent.REMINDER_ADDED,
            ManagerEvent.REMINDER_REMOVED, ManagerEvent.RECORDING_STARTED, ManagerEvent.RECORDING_DELETED, ManagerEvent.FAVORITE_MOVIES_CHANGED };

    private EventListener eventListener = new EventListener() {
        @Override
        public void onEventReceived(ManagerEvent type, Event event) {
            // Registered events not named in a case are ignored.
            switch (type) {
                case PARENTAL_LOCKED:
                case PARENTAL_UNLOCKED:
                    onParentalLockChanged();
                    break;
                case REMINDER_ADDED:
                case REMINDER_REMOVED:
                case RECORDING_STARTED:
                case RECORDING_DELETED:
                    onReminderOrRecordingChanged();
                    break;
                case FAVORITE_MOVIES_CHANGED:
                    // No break, so this falls through to default. Code added to default would also
                    // run for favorites changes.
                    onFavoritesChanged();
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Same array as unregister, so every registration is paired with its removal.
        EventBus.getInstance().register(eventListener, true, events);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(eventListener, events);
    }

    /**
     * Definition that should be overriden by implementations so that they can respond
     * accordingly when parental lock status changes.
     */
    protected abstract void onParentalLockChanged();

    /**
     * Definition that should be overriden by implementations so that they can respond
     * accordingly when reminder or recording status changes.
     */
    protected void onReminderOrRecordingChanged() {

    }

    /**
     * Definition that should be overriden by implementations so that they can respond
     * accordingly when favorites status changes.
     */
    protected void onFavoritesChanged() {

    }
}
