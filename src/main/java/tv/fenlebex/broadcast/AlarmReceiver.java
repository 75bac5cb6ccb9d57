package tv.fenlebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.fenlebex.library.messages.Logger;

/**
 * Receives the EPG prefetch alarm ("PREFETCH_EPG_INTENT") set by MainActivity and hands it on as a
 * local broadcast, which MainActivity's local receiver turns into the prefetch.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("AlarmReceiver", "Received " + intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
    }
}
