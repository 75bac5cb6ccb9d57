/*
 * A TimerTask that holds one EAS message body and, when its timer fires, logs the start and
 * dispatches an EAS_MESSAGE event carrying that body on the shared EventBus.
 */
package tv.fenlebex.library.managers.messaging.client;

import java.util.TimerTask;

import tv.fenlebex.library.managers.events.EasMessageEvent;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.messaging.model.message.EasMessageBody;
import tv.fenlebex.library.messages.Logger;

/**
 * Dispatches a STATIC EAS alert when its start time comes.
 */
class EasMessageTask extends TimerTask
{
    private final EasMessageBody message;

    EasMessageTask(EasMessageBody message)
    {
        this.message = message;
    }

    /**
     * Runs on the background thread of the Timer that schedules it, so listeners get the event on
     * that thread.
     */
    @Override
    public void run()
    {
        Logger.debug("MessagingClient", "EAS message of type STATIC starts now, dispatching event");
        EventBus.getInstance().dispatch(ManagerEvent.EAS_MESSAGE, new EasMessageEvent(message));
    }
}
