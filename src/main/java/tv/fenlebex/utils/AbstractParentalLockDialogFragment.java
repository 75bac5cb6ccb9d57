package tv.fenlebex.utils;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;

/**
 * Dialog that reacts to parental lock, reminder and recording events from the event bus. It
 * registers in onResume() and unregisters in onPause() with the same array.
 */
public abstract class AbstractParentalLockDialogFragment extends AbstractAppDialogFragment {

    /**
     * The same array is used for register and unregister. Anything added here that is not a
     * parental event goes to onOtherEventReceived().
     */
    private ManagerEvent[] parentalEvents = { ManagerEvent.PARENTAL_UNLOCKED,
            ManagerEvent.PARENTAL_LOCKED, ManagerEvent.REMINDER_ADDED, ManagerEvent.REMINDER_REMOVED,
            ManagerEvent.RECORDING_STARTED, ManagerEvent.RECORDING_DELETED, ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK };

    private EventListener eventListener = new EventListener() {
        @Override
        public void onEventReceived(ManagerEvent type, Event event) {
            // Switching to a channel not under soft parental lock counts as a parental change.
            // Reminder and recording events take the other branch.
            if (type == ManagerEvent.PARENTAL_UNLOCKED || type == ManagerEvent.PARENTAL_LOCKED
                    || type == ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK) {
                onParentalLockChanged();
            }
            else {
                onOtherEventReceived();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(eventListener, true, parentalEvents);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(eventListener, parentalEvents);
    }

    /**
     * Definition that should be overriden by implementations so that they can respond
     * accordingly when parental lock status changes.
     */
    protected abstract void onParentalLockChanged();

    /**
     * Called for the registered reminder and recording events.
     */
    protected void onOtherEventReceived() {
    }
}
