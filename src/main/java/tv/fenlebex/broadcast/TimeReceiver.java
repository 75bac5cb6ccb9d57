/*
 * Turns every broadcast this receiver gets into one SYSTEM_TIME_CHANGED event on the shared
 * EventBus, logging the action first.
 */
package tv.fenlebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.messages.Logger;

/**
 * Receives the system time and time zone changes and posts {@link ManagerEvent#SYSTEM_TIME_CHANGED}.
 */
public class TimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("TimeReceiver", "Received " + intent.getAction());
        // The event is the same for every action, and the intent's contents are not read.
        EventBus.getInstance().dispatch(ManagerEvent.SYSTEM_TIME_CHANGED);
    }
}
